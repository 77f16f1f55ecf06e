/*
 * Stores survey executions in dbo_Survey and moves data between surveys and the entities they read
 * from or write back to. Reading goes through prepareDataReader, createIndexTable and
 * createEntityWithData, which turn one row into a Survey. Writing goes through modify, which picks
 * insertEntity, updateEntity or deleteEntity by the entity state and then saves attributes, pages,
 * tasks and targets, rolling back on any exception. loadValuesFromSynchronizationSources fills a
 * caller's source map in two passes: it first collects ids per kind of source, runs one query per
 * kind that has ids, then looks each source up in the fetched tables. saveSynchronizedValues and
 * saveSynchronizedObjects work the other way, pushing answers into party roles, KPI lines and
 * consumer promotions with their roles, objects and activities. Instance fields cache promotions,
 * initialization methods and product info between calls.
 */
package mobile.touch.repository.survey;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import android.util.SparseArray;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import java.util.HashMap;
import mobile.touch.domain.entity.document.ProductInfo;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.List;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyObjectSynchronizationTarget;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;
import android.util.Pair;
import java.util.Map;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import zallatia.common.ApplicationContext;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.survey.ProductScopeSynchronizationValue;
import mobile.touch.domain.entity.survey.SurveySynchronizationSource;
import mobile.touch.repository.attribute.AttributeValueRepository;
import zallatia.common.files.ExternalFileManager;
import java.util.Iterator;
import java.util.Map.Entry;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleMultiplicity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.SurveySynchronizationObject;
import mobile.touch.domain.entity.survey.SurveySynchronizationObjectCollection;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeAvailableActivityTypeRepository;
import zallatia.common.validation.Binding;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.repository.RepositoryFactory;
import zallatia.common.RefreshElement;
import zallatia.common.controller.photo.PhotoFile;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.survey.SurveySectionEntryBinaryValue;
import android.annotation.SuppressLint;
import zallatia.common.RefreshManager;
import zallatia.common.entity.IEntityElement;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.ProductScopeObjectRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.productscope.ProductScopeLineRepository;
import mobile.touch.service.ThresholdService;

/**
 * Inherits the connector, createParameter, the attribute value repository, insertExecution and the
 * base deleteEntity from ActivityExecutionBaseRepository, and answers multiplicity questions
 * through existsExecution. The caches held in its fields are filled on first use and never
 * emptied, so one instance reused across many synchronizations keeps every promotion,
 * initialization method and product info it has already loaded, while a new instance starts empty.
 */
public class SurveyRepository
		extends ActivityExecutionBaseRepository
		implements IMultiplicitySupport
{
	/**
	 * Reads every dbo_Survey column for one id. createIndexTable resolves these columns by name
	 * rather than by position, so the list order is free, but every name it asks for must stay
	 * selected. prepareDataReader runs the same column set.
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

	/**
	 * Column names the row lookups match on inside fetched DataTables; the aliases in the select
	 * statements that produce these columns must keep exactly the same spelling, or the lookups
	 * find no column.
	 */
	private static final String IdentifierColumnMapping = "Identifier";
	private static final String RegisteredIdentifierTypeIdColumnMapping = "RegisteredIdentifierTypeId";
	private static final String ClientPartyRoleIdColumnMapping = "ClientPartyRoleId";
	private static final String PartyRoleIdColumnMapping = "PartyRoleId";
	private static final String ConsumerPromotionIdColumnMapping = "ConsumerPromotionId";
	private static final String ConsumerPromotionActivityIdColumnMapping = "ConsumerPromotionActivityId";
	private static final String ConsumerPromotionDefinitinIdColumnMapping = "ConsumerPromotionDefinitionId";
	private static final String ConsumerPromotionActivityDefinitionIdColumnMapping = "ConsumerPromotionActivityDefinitionId";

	/**
	 * Entity field ids of a consumer promotion's start and end. The consumer promotion select
	 * aliases DateStart and DateEnd to these same numbers, and modifyOtherEntities never writes
	 * fields 1318 or 1319 back into a promotion, so synchronized surveys cannot move a promotion's
	 * dates.
	 */
	private static final int DateStartEntityFieldId = 1318;
	private static final int DateEndEntityFieldId = 1319;

	/**
	 * Finds the newest qualifying availability document for the client on the survey's calendar
	 * day and returns the availability of the product the section points at, either as stored or,
	 * for text entries, as the true or false translation.
	 * loadAvailabilityForSynchronizationSources runs the same statement and explains its filters.
	 */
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
	 * Aliases each address, coordinate and party role column to a numeric entity field id, so the
	 * second pass of loadValuesFromSynchronizationSources can read a field by the id held in the
	 * source map's key. The name column falls back to the party role's own name when no
	 * organization name row joins.
	 */
	private static final String SelectPartyRoleQuery = ""
			+ "SELECT pr.PartyRoleId, ag.Street as '167', ag.HouseNumber as '168', ag.City as '169', ag.PostalCode as '170', ag.CountyId as '172', ag.SubprovinceId as '173', ag.ProvinceId as '174', ag.CountryId as '175', pr.StatusId as '372', c.Latitude as '1249', c.Longitude as '1250', pr.Address as '2130', IFNULL(ona.Name, pr.Name) as '3098', pr.ShortName as '3099', s.Name as '3100', pr.PrimaryAddressEmail as '3101', pr.PrimaryAddressTelecom as '3102', pr.PrimaryAddressWebPage as '3103' FROM dbo_PartyRole pr join dbo_Status s on pr.StatusId = s.StatusId join dbo_Party p on pr.PartyId = p.PartyId left outer join dbo_AddressGeo ag on p.PrimaryGeoAddressId = ag.AddressGeoId left outer join dbo_Coordinates c on ag.CoordinatesId = c.CoordinatesId left outer join dbo_OrganizationName ona on ona.OrganizationNameId = p.PrimaryNameId WHERE pr.PartyRoleId in (@PartyRoleIds)";

	/**
	 * Promotion columns aliased to entity field ids in the same way as the party role select; the
	 * ids are inlined as text into the IN list rather than bound.
	 */
	private static final String SelectConsumerPromotionQuery = ""
			+ "SELECT ConsumerPromotionId, DateStart as '1318', DateEnd as '1319', StatusId as '1320', Name as '1321', Description as '1322', Comments as '1323', PlanedCost as '1324', Cost as '1325' FROM dbo_ConsumerPromotion WHERE ConsumerPromotionId in ( @ConsumerPromotionIds )";

	/**
	 * Only the price is exposed, under its entity field id alias, for promotion object sources.
	 */
	private static final String SelectConsumerPromotionObjectQuery = ""
			+ "SELECT ConsumerPromotionObjectId, Price as '1378' FROM dbo_ConsumerPromotionObject WHERE ConsumerPromotionObjectId IN (@ConsumerPromotionObjectIds)";

	private static final String SelectConsumerPromotionActivityQuery = ""
			+ "SELECT cpa.ConsumerPromotionActivityId, cpa.DateStart as '1357', cpa.DateEnd as '1358', cpa.Description as '1359', cpa.Comment as '1360', cpa.PlannedQuantity as '1361', cpa.Quantity as '1362', cpa.PlannedCost as '1363', cpa.Cost as '1364', cpat.Name as '1339' FROM dbo_ConsumerPromotionActivity cpa join dbo_ConsumerPromotionActivityType cpat on cpa.ConsumerPromotionActivityType = cpat.ConsumerPromotionActivityTypeId WHERE cpa.ConsumerPromotionActivityId in (@ConsumerPromotionActivityIds) AND (cpa.ConsumerPromotionActivityCategoryId = @CategoryId OR @CategoryId = -1) ";

	private static final String SelectConsumerPromotionDefinitionQuery = ""
			+ "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, ads.DateStart as '1406', ads.DateEnd as '1407', cpd.Name as '1296', cpd.Description as '1297', cpd.PlannedCost as '1299' FROM dbo_ConsumerPromotionDefinition cpd JOIN dbo_ActionDefinitionSchedule ads ON EntityId = 220 AND ActionDefinitionId = @ConsumerPromotionDefinitionId WHERE cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId AND ( (@DateStart is null AND @DateEnd is null AND ifnull(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') )OR (@DateStart >= ifnull(ads.DateStart,@DateStart) and @DateEnd <= ifnull(ads.DateEnd,@DateEnd)) ) union SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, ads.DateStart as '1406', ads.DateEnd as '1407', cpd.Name as '1296', cpd.Description as '1297', cpd.PlannedCost as '1299' FROM dbo_ConsumerPromotionDefinition cpd LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) AND cpd.ConsumerPromotionDefinitionId <> @ConsumerPromotionDefinitionId ";

	/**
	 * Activity definitions with their type name, each value aliased to an entity field id for the
	 * second pass.
	 */
	private static final String SelectConsumerPromotionActivityDefinitionQuery = ""
			+ "SELECT cpad.ConsumerPromotionActivityDefinitionId, cpad.Description as '1347', cpad.PlannedQuantity as '1346', cpad.PlannedCost as '1351', cpat.Name as '1400' FROM dbo_ConsumerPromotionActivityDefinition cpad join dbo_ConsumerPromotionActivityType cpat on cpat.ConsumerPromotionActivityTypeId = cpad.ConsumerPromotionActivityTypeId WHERE cpad.ConsumerPromotionActivityDefinitionId in (@ConsumerPromotionActivityDefinitionIds)";

	/**
	 * Maps each product instance to its product id under a numeric field alias.
	 */
	private static final String SelectProductInstanceQuery = ""
			+ "SELECT pi.ProductInstanceId, pi.ProductId as '429' FROM dbo_ProductInstance pi WHERE pi.ProductInstanceId in (@ProductInstanceIds)";

	/**
	 * Removes a single survey row by id; pages and entries are not touched by this statement.
	 */
	private static final String DeleteQuery = ""
			+ "delete from "
			+ "	dbo_Survey "
			+ "where "
			+ "	SurveyId = @SurveyId";

	/**
	 * The id list is text substituted into the IN clause before execution, not a bound parameter.
	 */
	private static final String DeleteCollectionQuery = ""
			+ "delete from "
			+ "dbo_Survey "
			+ "where "
			+ "SurveyId "
			+ "in "
			+ "(@SurveyIdCollection)";

	/**
	 * Lists every entry of one survey with its page, section and entry definition ids and the
	 * section's natural key columns; loadLastSurveyEntries folds these rows into nested maps.
	 */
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

	/**
	 * Returns linked element ids of a user's surveys for one client whose linked entity is 222,
	 * within optional date bounds and an optional effectiveness filter.
	 */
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
	 * Counts a user's surveys for one client inside the time period, of the definition's period
	 * type, that contains today's local date.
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

	/**
	 * Counts a user's surveys for one client; a null bound is replaced by the row's own
	 * CreateDate, so that side never excludes anything.
	 */
	private static final String SelectCountOfSurveyExecutionQuery = ""
			+ "SELECT "
			+ "	COUNT(1) FROM "
			+ "	dbo_Survey sur WHERE "
			+ "	sur.SurveyDefinitionId = @SurveyDefinitionId "
			+ "	AND sur.CreatorPartyRoleId = @UserId "
			+ "	AND sur.ClientPartyRoleId = @ClientPartyRoleId "
			+ "	AND datetime(sur.CreateDate) BETWEEN datetime(IFNULL(@DateStart, sur.CreateDate)) AND datetime(IFNULL(@DateEnd, sur.CreateDate)) ";

	/**
	 * Probes for any address collection stored against the survey under entity id 162, stopping at
	 * the first row.
	 */
	private static final String SelectExistsAddressQuery = ""
			+ "SELECT 1 FROM dbo_AddressCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1";

	/**
	 * Probes for any signature collection stored against the survey under entity id 162, stopping
	 * at the first row.
	 */
	private static final String SelectExistsSignatureQuery = ""
			+ "SELECT 1 FROM dbo_SignatureCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1";

	/**
	 * KPI values of the client's current product scopes, once for products and once for catalog
	 * entries that resolve to the same product line. The literal EntityId column tags each half,
	 * which is how a later lookup tells product rows from catalog entry rows.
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
	 * Keeps only those listed survey ids that the user created for the given client.
	 */
	private static final String SelectNarrowSurveyToClient = ""
			+ "select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and ClientPartyRoleId = @ClientPartyRoleId and SurveyId in (@SurveyIds)";

	/**
	 * Keeps only those listed survey ids that the user created, for any client.
	 */
	private static final String SelectNarrowSurveyToUser = ""
			+ "select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and SurveyId in (@SurveyIds)";

	/**
	 * For each definition and product, joins back to the fact rows on the newest date, so facts
	 * tied on that newest date return more than one row.
	 */
	private static final String SelectDistributionHistoryValueQuery = ""
			+ "select dhf.ProductId, dhf.Value, dhf.DistributionHistoryFactDefinitionId from dbo_DistributionHistoryFact dhf "
			+ "join (select productId, DistributionHistoryFactDefinitionId, max(date) as xdate from dbo_DistributionHistoryFact "
			+ "where DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) and PartyRoleId = @clientPartyRoleId group by DistributionHistoryFactDefinitionId, productId) as x on x.productId = dhf.productId and dhf.Date = x.xdate "
			+ "and dhf.DistributionHistoryFactDefinitionId = x.DistributionHistoryFactDefinitionId where dhf.DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) "
			+ "AND dhf.ProductId in (@productId) AND dhf.PartyRoleId = @clientPartyRoleId ORDER BY dhf.Date DESC ";

	/**
	 * Newest survey with status marker definition 5 among a list of definitions for one client,
	 * skipping surveys of the given communication; surveys with no communication at all are kept.
	 */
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

	/**
	 * Table name shared by the update, time-spent and user/date statements.
	 */
	private static final String TableName = "dbo_Survey";
	private static final String TargetTemplateIdColumnMapping = "TargetTemplateId";
	/**
	 * Translated text returned for an availability of 1 when the entry is a text entry. It is
	 * resolved once when the class loads, so a later change of language does not reach it.
	 */
	private static final String TrueTranslation = Dictionary.getInstance().translate("d4a5a57d-d556-47fb-b726-02f118131d09", "Tak", ContextType.UserMessage);
	/**
	 * Standard values are read from product scopes tied directly to the survey's communication
	 * through DocumentDefinitionId, with EntityDocumentDefinitionId fixed to 142, rather than from
	 * the client's current product scope that KPI values use. Rows carry no threshold.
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
	 * Registered identifiers of the listed party roles: first those held by the role itself, then
	 * those held by its party, minus any identifier row already returned by the first part.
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
	 * Definitions with their schedule dates, without the date rules of the survey-promotion
	 * variant; a definition without a schedule still yields a row, with null dates.
	 */
	private static final String SelectSimpleConsumerPromotionDefinitionQuery = "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, ads.DateStart as '1406', ads.DateEnd as '1407', cpd.Name as '1296', cpd.Description as '1297', cpd.PlannedCost as '1299' " +
			"FROM dbo_ConsumerPromotionDefinition cpd " +
			"LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId " +
			"WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) ";

    /**
     * Only the creator and the create date, which is all loadSurveyUserAndCreateDate needs.
     */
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
	 * Rewrites every column except the key; parameters come from createParams exactly as for the
	 * insert, so both statements stay in step.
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

	/**
	 * Saves a survey's address collections after the survey row has been written.
	 */
	private final AddressCollectionRepository _addressCollectionRepository = new AddressCollectionRepository(null);
	private ProductInstanceRepository _productInstanceRepository;

	/**
	 * Product info per catalog entry id, created on first use in
	 * modifyKPIValuesCollectionForProductCatalogEntryId and never emptied, so entries live as long
	 * as this repository instance.
	 */
	private SparseArray<ProductInfo> _productInfoCollection;

	/**
	 * Activity id to the initialization method of its promotion's type. Ids whose activity or
	 * promotion cannot be found are not stored and are looked up again on the next call.
	 */
	private final HashMap<Integer, Integer> _consumerPromotionActivityIdAndType = new HashMap<>();

	/**
	 * Promotion id to promotion; values are typed as Object and cast back in getConsumerPromotion.
	 * Promotions that cannot be found are not cached.
	 */
	private final HashMap<Integer, Object> _consumerPromotionIdAndConsumerPromotion = new HashMap<>();

	/**
	 * Saves each page in modifyPageCollection after the page has been given the survey id.
	 */
	private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);

	/**
	 * Saves signature collections against the survey id after an insert or update.
	 */
	private final SignatureCollectionRepository _signatureCollectionRepository = new SignatureCollectionRepository(null);

    /**
     * Base name for photo files created from survey entries; getFileName appends a space, a number
     * and the file type. Resolved once when the class loads.
     */
    private static final String FilenamePattern = Dictionary.getInstance().translate("636ae682-2689-4d39-a52b-f2a520a17b62", "Zdjęcie", ContextType.Bussiness);

	/**
	 * Counterpart of TrueTranslation, returned for any availability other than 1, including null.
	 */
	private static final String FalseTranslation = Dictionary.getInstance().translate("f13e9b8f-f818-465f-b113-e13a37dd4438", "Nie", ContextType.UserMessage);

	/**
	 * Touches only TotalTimeSpent, so other unsaved changes on the survey are not written by it.
	 */
	private static final String UpdateTimeSpentQuery =
			"update " + TableName + " set TotalTimeSpent = @TotalTimeSpent where SurveyId = @SurveyId";

	/**
	 * The identity goes to the base repository, which owns the connector every query in this class
	 * runs on.
	 */
	public SurveyRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	/**
	 * Exposed so callers can group several calls on this repository, such as deleteCollection,
	 * into one connector transaction.
	 */
	public void beginTransaction()
	{
		_connector.beginTransaction();
	}

	public void commitTransaction()
	{
		_connector.commitTransaction();
	}

	/**
	 * Deletes several surveys and then their pages. No transaction is opened here; callers that
	 * need both deletes to succeed or fail together can bracket the call with beginTransaction and
	 * commitTransaction.
	 */
	@Override
	public void deleteCollection(List<Integer> idsCollection) throws Exception
	{
		// The ids become comma separated text, and the same text drives the page deletion, so both
		// deletes act on exactly the same set.
		String elementCollectionText = CSVUtil.arrayListToString(idsCollection);

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		String queryTemplate = "delete from dbo_Survey where SurveyId in (@SurveyIdCollection)"
				.replace("@SurveyIdCollection", elementCollectionText);
		query.setQueryTemplate(queryTemplate);
		_connector.executeNonQuery(query);

		// Pages are deleted after the survey rows through a fresh SurveyPageRepository, not the
		// page repository held in the field.
		SurveyPageRepository surveyPageRepository = new SurveyPageRepository(null);
		surveyPageRepository.deleteCollection(elementCollectionText);
	}

	/**
	 * Reports whether a user already executed a survey definition for a client by counting
	 * matching rows with one of two statements chosen by the multiplicity mode; the optional
	 * effectiveness filter is appended to whichever statement was chosen.
	 */
	@Override
	public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode,
								   Integer defintionId,
								   Integer userId,
								   Integer realizationId,
								   Integer clientPartyRoleId,
								   Date startDate,
								   Date endDate,
								   Integer isEffective) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyDefintionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, defintionId);
		parameterList.add(surveyDefintionIdParam);

		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
		parameterList.add(userIdParam);

		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
		parameterList.add(clientPartyRoleIdParam);

		StringBuilder queryBuilder;

		// Both period modes bound the count by the time period, of the definition's period type,
		// that contains today, so the date arguments are not bound in that branch. Every other
		// mode uses the explicit date range instead.
		switch (actionMultiplicityMode)
		{
			case OnceWithinPeriod:
			case OnceEffectiveWithinPeriod:
				// Executions within the current time period of the definition's period type
				queryBuilder = new StringBuilder(
						"select \n" +
						"  count(1) \n" +
						"from \n" +
						"  dbo_Survey sur \n" +
						"  join dbo_SurveyDefinition surd on surd.SurveyDefinitionId = sur.SurveyDefinitionId \n" +
						"  join dbo_TimePeriod tp on tp.TimePeriodTypeId = surd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n" +
						"where \n" +
						"  surd.SurveyDefinitionId = @SurveyDefinitionId \n" +
						"  and sur.CreatorPartyRoleId = @UserId " +
						"  and sur.ClientPartyRoleId = @ClientPartyRoleId " +
						"  and date(sur.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n");
				break;

			// A null date bound is replaced in SQL by the row's own CreateDate, making that side
			// always true. Example: startDate of 1 March and endDate null counts every survey
			// created from 1 March on.
			default:

				DbParameterSingleValue startDateParam = createParameter("@DateStart", DbType.DateTime, startDate);
				parameterList.add(startDateParam);

				DbParameterSingleValue endDateParam = createParameter("@DateEnd", DbType.DateTime, endDate);
				parameterList.add(endDateParam);

				queryBuilder = new StringBuilder(
						"SELECT " +
						"\tCOUNT(1) " +
						"FROM " +
						"\tdbo_Survey sur " +
						"WHERE " +
						"\tsur.SurveyDefinitionId = @SurveyDefinitionId " +
						"\tAND sur.CreatorPartyRoleId = @UserId " +
						"\tAND sur.ClientPartyRoleId = @ClientPartyRoleId " +
						"\tAND datetime(sur.CreateDate) BETWEEN datetime(IFNULL(@DateStart, sur.CreateDate)) AND datetime(IFNULL(@DateEnd, sur.CreateDate)) ");

				break;
		}

		// Surveys whose IsEffective is null count as 0, so an isEffective of 0 also matches rows
		// that were never marked.
		if (isEffective != null)
		{
			DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Integer, isEffective);
			parameterList.add(isEffectiveParam);

			queryBuilder.append("  and ifnull(sur.IsEffective, 0) = @IsEffective ");
		}

		query.setQueryTemplate(queryBuilder.toString());
		query.setParameterList(parameterList);

		// The count is read as an Integer; any count of one or more means an execution exists.
		Integer result = (Integer) _connector.executeScalar(query);

		return result > 0;
	}

	/**
	 * Loads one survey by the Id key of the identity and returns null when no row matches. The
	 * reader is closed once, after the optional row has been read.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		IDataReader reader = prepareDataReader(entityIdentity);

		Survey entity = null;

		if (reader.nextResult())
		{
			// A SkipAfterCreation key of 1 suppresses afterCreation on the new entity; a missing
			// key gives null, which lets it run.
			Integer skipAfterCreation  = (Integer) entityIdentity.getKeys().get("SkipAfterCreation");

			int[] idx = createIndexTable(reader);

			entity = createEntityWithData(reader, idx, skipAfterCreation);
			
			// A stored id of 0 marks the entity New, so a later modify inserts it under a fresh id
			// from the table pool.
			if (entity.getId() == 0)
				entity.setState(EntityState.New);
		}

		reader.close();

		return entity;
	}
	/**
	 * Calls getLastSurveyId in its normal form, which returns null without querying when the
	 * definition's default-values mode is 1.
	 */
	public Integer getLastSurveyIdForDefaultValues(Survey survey) throws LibraryException
	{
		return getLastSurveyId(survey,false);
	}

	/**
	 * Each call takes the next id of the table pool entry named dbo_Survey; modify calls it only
	 * for surveys whose id is still 0.
	 */
	public int getNextSurveyId() throws Exception
	{
		String parseId = "dbo_Survey";
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

		TablePool tablePool = tablePoolRepository.getNextUniqueId(parseId);

		int nextId = tablePool.getTableUniqueId();

		return nextId;
	}

	/**
	 * Calls getLastSurveyId with upToSurveyId set, which still queries when the default-values
	 * mode is 1 and then drops the creator filter.
	 */
	public Integer getPenultimateSurveyIdForDefaultValues(Survey survey) throws LibraryException
	{
		return getLastSurveyId(survey,true);
	}

	/**
	 * Lists the linked element ids of a user's surveys for one client linked to entity 222, within
	 * optional dates and an optional effectiveness value. A null effective skips that test; 0 also
	 * matches rows whose IsEffective is null. An id appears once per matching survey, so repeats
	 * are possible.
	 */
	public List<Integer> getPromotionsWithRealizedSurveys(int defintionId,
														  Integer ownerPartyRoleId,
														  Integer customerPartyRoleId,
														  Date startDate,
														  Date endDate,
														  Integer effective) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyDefintionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, defintionId);
		parameterList.add(surveyDefintionIdParam);

		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, ownerPartyRoleId);
		parameterList.add(userIdParam);

		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, customerPartyRoleId);
		parameterList.add(clientPartyRoleIdParam);

		DbParameterSingleValue startDateParam = createParameter("@DateStart", DbType.DateTime, startDate);
		parameterList.add(startDateParam);

		DbParameterSingleValue endDateParam = createParameter("@DateEnd", DbType.DateTime, endDate);
		parameterList.add(endDateParam);

		DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Integer, effective);
		parameterList.add(isEffectiveParam);

		query.setQueryTemplate(
				"SELECT LinkedEntityElementId " +
				"FROM dbo_Survey " +
				"WHERE SurveyDefinitionId = @SurveyDefinitionId " +
				"AND CreatorPartyRoleId = @UserId " +
				"AND ClientPartyRoleId = @ClientPartyRoleId " +
				"AND IFNULL(LinkedEntityId, 0) = 222 " +
				"AND datetime(CreateDate) BETWEEN datetime(IFNULL(@DateStart, CreateDate)) AND datetime(IFNULL(@DateEnd, CreateDate)) " +
				"AND ( @IsEffective IS NULL OR (IFNULL(IsEffective, 0) = IFNULL(@IsEffective, 0) ) ) ");
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		List<Integer> result = new ArrayList<Integer>();

		// The ordinal is resolved once, before any row is read, and reused for every row.
		final int linkedEntityElementIdOrdinal = reader.getOrdinal("LinkedEntityElementId");

		while (reader.nextResult())
		{
			final int linkedEntityElementId = reader.getInt32(linkedEntityElementIdOrdinal);

			result.add(linkedEntityElementId);
		}

		reader.close();

		return result;
	}

	/**
	 * True when at least one address collection row is stored for the survey under entity id 162;
	 * the check treats a null scalar as no row found.
	 */
	public boolean isAnyAddress(Integer surveyId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyIdParam = createParameter("@SurveyId", DbType.Integer, surveyId);
		parameterList.add(surveyIdParam);

		query.setQueryTemplate("SELECT 1 FROM dbo_AddressCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1");
		query.setParameterList(parameterList);

		return _connector.executeScalar(query) != null;
	}

	/**
	 * True when at least one signature collection row is stored for the survey under entity id
	 * 162; a null scalar means none.
	 */
	public boolean isAnySignature(Integer surveyId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyIdParam = createParameter("@SurveyId", DbType.Integer, surveyId);
		parameterList.add(surveyIdParam);

		query.setQueryTemplate("SELECT 1 FROM dbo_SignatureCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1");
		query.setParameterList(parameterList);

		return _connector.executeScalar(query) != null;
	}

    /**
     * Reads the availability recorded for the section's product in the client's availability
     * document of the survey's day, or null when no such document or line exists. The document
     * definition comes from the entry, the product from the section's entity and element ids, and
     * the concerns pair from the survey, so a survey concerning one element only sees documents
     * concerning that same element.
     */
    public Object loadAvailabilityForSynchronizationSources(Survey survey, SurveySection surveySection, SurveySectionEntry surveySectionEntry) throws Exception
    {
        Object result = null;
        SurveySectionEntryDefinition sectionEntryDefinition = surveySectionEntry.getSurveySectionEntryDefinition();
        // Text entries get the translated true or false label in place of the stored availability
        // value.
        int attributeValueTypeId = sectionEntryDefinition.getAttributeValueTypeId();
        boolean isTextValueType = attributeValueTypeId == AttributeValueType.Text.getValue();

        DbExecuteSingleQuery executeQuery = new DbExecuteSingleQuery();

        List<DbParameter> parameters = new ArrayList<>();

        // For availability sources the entry's synchronization element id holds the document
        // definition to search.
        Integer documentDefinitionId = surveySectionEntry.getSynchronizationEntityElementId();

        DbParameterSingleValue dbIsTextValueTypeParameter = createParameter("@IsTextValueType", DbType.Integer, isTextValueType);
        parameters.add(dbIsTextValueTypeParameter);

        DbParameterSingleValue dbTrueTranslationParameter = createParameter("@TrueTranslation", DbType.Text, TrueTranslation);
        parameters.add(dbTrueTranslationParameter);

        DbParameterSingleValue dbFalseTranslationParameter = createParameter("@FalseTranslation", DbType.Text, FalseTranslation);
        parameters.add(dbFalseTranslationParameter);

        DbParameterSingleValue dbDocumentDefinitionIdParameter = createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameters.add(dbDocumentDefinitionIdParameter);

        DbParameterSingleValue dbPartyRoleIdParameter = createParameter("@PartyRoleId", DbType.Integer, survey.getClientPartyRoleId());
        parameters.add(dbPartyRoleIdParameter);

        DbParameterSingleValue dbEntityIdParameter = createParameter("@EntityId", DbType.Integer, surveySection.getEntityId());
        parameters.add(dbEntityIdParameter);

        DbParameterSingleValue dbEntityElementIdParameter = createParameter("@EntityElementId", DbType.Integer, surveySection.getEntityElementId());
        parameters.add(dbEntityElementIdParameter);

        DbParameterSingleValue dbCreateDateParameter = createParameter("@CreateDate", DbType.DateTime, survey.getCreateDate());
        parameters.add(dbCreateDateParameter);

        //Filter returned availability document by linked ConcernsEntityId / ConcernsEntityElementId.
        DbParameterSingleValue dbConcernsEntityElementId = createParameter("@ConcernsEntityElementId", DbType.Integer, survey.getConcernsEntityElementId());
        parameters.add(dbConcernsEntityElementId);

        DbParameterSingleValue dbConcernsEntityId = createParameter("@ConcernsEntityId", DbType.Integer, survey.getConcernsEntityId());
        parameters.add(dbConcernsEntityId);

        // The inner select keeps one document: the newest on the same calendar date among those
        // whose status has marker definition 2, 4 or 5, or that another such document names as
        // RelatedAvailabilityDocumentId. Its lines are matched by catalog entry id when the
        // section entity is 84, or by product id when it is 82; any other entity matches nothing.
        // Definitions allowing product multiplication yield no row.
        String queryTemplate = "SELECT " +
                "	case when (@IsTextValueType = 0) " +
                "		then ac.Availability   " +
                "		else " +
                "			case when (ac.Availability = 1) " +
                "				then @TrueTranslation " +
                "				else @FalseTranslation " +
                "			end " +
                "	end as Availability" +
                " FROM (" +
                "		SELECT " +
                "		DocumentId, " +
                "		DocumentDefinitionId, " +
                "		ClientPartySummaryId, " +
                "		CreateDate " +
                "	FROM dbo_Document d " +
                "		JOIN dbo_PartySummary ps ON d.ClientPartySummaryId = ps.PartySummaryId " +
                "	WHERE " +
                "		ps.PartyRoleId = @PartyRoleId " +
                "		and date(d.CreateDate) = date(@CreateDate) " +
                "		AND d.DocumentDefinitionId = @DocumentDefinitionId " +
                "		AND " +
                "		( " +
                "			d.StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (2,4,5))" +
                "			OR EXISTS " +
                "			( " +
                "				SELECT 1 FROM dbo_Document WHERE RelatedAvailabilityDocumentId = d.DocumentId AND StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (2,4,5))) " +
                "		) " +
                "		and ifnull(d.ConcernsEntityId, 0) =  ifnull(@ConcernsEntityId,0) " +
                "		and ifnull(d.ConcernsEntityElementId, 0) =  ifnull(@ConcernsEntityElementId,0) " +
                "	ORDER BY CreateDate DESC " +
                "	LIMIT 1 " +
                ") as d " +
                "	JOIN dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId " +
                "	JOIN dbo_AvailabilityCheckDocumentLine ac ON d.DocumentId = ac.DocumentId " +
                "	LEFT OUTER JOIN dbo_ProductCatalogEntry pte ON pte.ProductCatalogEntryId = ac.ProductCatalogEntryId where " +
                "	( " +
                "		(pte.ProductCatalogEntryId = @EntityElementId and @EntityId = 84) " +
                "		OR " +
                "		(pte.ProductId = @EntityElementId and @EntityId = 82) " +
                "	) " +
                "	and dd.AllowProductMultiplication = 0  ";

        executeQuery.setQueryTemplate(queryTemplate);
        executeQuery.setParameterList(parameters);
        IDataReader reader = _connector.executeReader(executeQuery);

        // Only the first row's first column is read. Example: a text entry whose line has
        // availability 1 returns TrueTranslation, availability 0 returns FalseTranslation; a
        // non-text entry returns the stored value itself.
        if (reader.nextResult())
        {
            result = reader.getValue(0);
        }

        reader.close();

        return result;
    }

    /**
     * Loads the newest survey of any listed definition for the client whose status has marker
     * definition 5, skipping surveys of the given communication, or null when none exists.
     * afterCreation runs on the result because no skip flag is passed.
     */
    public Survey loadLastLockedSurvey(Integer clientPartyRoleId, Integer communicationId, List<Integer> surveyDefinition) throws Exception
    {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue dbParameterClientId = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        parameters.add(dbParameterClientId);

        DbParameterSingleValue dbParameterCommunicationId = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
        parameters.add(dbParameterCommunicationId);


        // The definition ids are inlined as comma separated text; client and communication stay
        // bound parameters.
        String arrayListToString = CSVUtil.arrayListToString(surveyDefinition);
        String queryTemplate = "SELECT " +
                "sur.SurveyId, " +
                "sur.SurveyDefinitionId, " +
                "sur.StatusId, " +
                "sur.CreatorPartyRoleId, " +
                "sur.ClientPartyRoleId, " +
                "sur.Remarks, " +
                "sur.CreateDate, " +
                "sur.CommunicationId, " +
                "sur.LinkedEntityId, " +
                "sur.LinkedEntityElementId, " +
                "sur.SystemCreateDate," +
                "sur.TotalTimeSpent," +
                "sur.ConcernsEntityId, " +
                "sur.ConcernsEntityElementId, " +
                "sur.AuditedSurveyId, " +
                " sur.IsEffective " +
                "FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
                "WHERE " +
                "sur.SurveyDefinitionId in (@SurveyDefinitionIds) " +
                "and sur.ClientPartyRoleId = @ClientPartyRoleId " +
                "and (sur.CommunicationId is null or sur.CommunicationId <> @CommunicationId) " +
                "ORDER BY sur.CreateDate DESC LIMIT 1";

        queryTemplate = queryTemplate.replace("@SurveyDefinitionIds", arrayListToString);

        executeSingleQuery.setQueryTemplate(queryTemplate);
        executeSingleQuery.setParameterList(parameters);

        IDataReader resultSet = _connector.executeReader(executeSingleQuery);
        // Ordinals depend only on the column names, so they are resolved before the first row is
        // read.
        int[] indexes = createIndexTable(resultSet);

        Survey result = null;

        if (resultSet.nextResult())
        {
            result = createEntityWithData(resultSet, indexes, null);
            // As in find, a stored id of 0 marks the loaded survey New.
            if (result.getId() == 0)
            {
                result.setState(EntityState.New);
            }
        }

        resultSet.close();

        return result;
    }

    /**
     * Indexes every entry of one survey by page definition, then section definition, then section
     * natural key, then entry definition; each leaf holds the entry id and its stored text value.
     * A caller can thus look up the previous answer to the same question on the same product or
     * line without scanning.
     */
    public Map<Integer, Map<Integer, Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> loadLastSurveyEntries(
            Integer surveyId) throws LibraryException
    {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue dbReportAssignmentIdParameter = createParameter("@SurveyId", DbType.Integer, surveyId);
        parameters.add(dbReportAssignmentIdParameter);

        String queryTemplate =
                "select  " +
                        "sp.SurveyPageDefinitionId, " +
                        "ss.SurveySectionDefinitionId, " +
                        "sse.SurveySectionEntryDefinitionId, " +
                        "ss.EntityId, " +
                        "ss.EntityElementId, " +
                        "ss.LineEntityId, " +
                        "ss.LineEntityElementId, " +
                        "sse.Value," +
                        "sse.SurveySectionEntryId" +
                        " from " +
                        " dbo_SurveySectionEntry sse " +
                        "join dbo_SurveySection ss on sse.SurveySectionId = ss.SurveySectionId " +
                        "join dbo_SurveyPage sp on ss.SurveyPageId = sp.SurveyPageId " +
                        "where " +
                        " SurveyId = @SurveyId";

        executeSingleQuery.setQueryTemplate(queryTemplate);
        executeSingleQuery.setParameterList(parameters);

        IDataReader resultSet = _connector.executeReader(executeSingleQuery);

        int surveyPageDefinitionIdColIdx = resultSet.getOrdinal("SurveyPageDefinitionId");
        int surveySectionDefinitionIdColIdx = resultSet.getOrdinal("SurveySectionDefinitionId");
        int surveySectionEntryDefinitionIdColIdx = resultSet.getOrdinal("SurveySectionEntryDefinitionId");
        int entityIdColIdx = resultSet.getOrdinal("EntityId");
        int entityElementIdColIdx = resultSet.getOrdinal("EntityElementId");
        int lineEntityIdColIdx = resultSet.getOrdinal("LineEntityId");
        int lineEntityElementIdColIdx = resultSet.getOrdinal("LineEntityElementId");
        int valueColIdx = resultSet.getOrdinal("Value");
        int surveySectionEntryIdColIdx = resultSet.getOrdinal("SurveySectionEntryId");

        Map<Integer, Map<Integer, Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> result = new HashMap<>();

        while (resultSet.nextResult())
        {
            Integer surveyPageDefinitonId = resultSet.getInt32(surveyPageDefinitionIdColIdx);

            Integer surveySectionDefinitionId = resultSet.getInt32(surveySectionDefinitionIdColIdx);

            // Null natural-key parts become -1 so every row yields a complete key; a section with
            // no entity and one whose entity is -1 therefore share a key.
            Integer entityId = resultSet.isDBNull(entityIdColIdx) ? -1 : resultSet.getInt32(entityIdColIdx).intValue();
            Integer entityElementId = resultSet.isDBNull(entityElementIdColIdx) ? -1 : resultSet.getInt32(entityElementIdColIdx).intValue();
            Integer lineEntityId = resultSet.isDBNull(lineEntityIdColIdx) ? -1 : resultSet.getInt32(lineEntityIdColIdx).intValue();
            Integer lineEntityElementId = resultSet.isDBNull(lineEntityElementIdColIdx) ? -1 : resultSet.getInt32(lineEntityElementIdColIdx).intValue();

            // A null value stays null in the pair; entry ids and definition ids are read without
            // null checks, so the joined rows must carry them.
            String value = resultSet.isDBNull(valueColIdx) ? null : resultSet.getString(valueColIdx);

            Integer surveySectionEntryDefinitionId = resultSet.getInt32(surveySectionEntryDefinitionIdColIdx);
            Integer surveySectionEntryId = resultSet.getInt32(surveySectionEntryIdColIdx);

            //poziom strony ankiety
            Map<Integer, Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> sectionKeyMap =
                    result.get(surveyPageDefinitonId);
            if (sectionKeyMap == null)
            {
                sectionKeyMap = new HashMap<>();
                result.put(surveyPageDefinitonId, sectionKeyMap);
            }

            //poziom definicji sekcji ankiety
            Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>> sectionEntryMap =
                    sectionKeyMap.get(surveySectionDefinitionId);
            if (sectionEntryMap == null)
            {
                sectionEntryMap = new HashMap<>();
                sectionKeyMap.put(surveySectionDefinitionId, sectionEntryMap);
            }

            //poziom sekcji ankiety(unikalne połączenie klucza naturalnego)
            Survey.SurveySectionSynchronizationKey surveySectionNaturalKey = new Survey.SurveySectionSynchronizationKey(entityId, entityElementId, lineEntityId, lineEntityElementId);
            Map<Integer, Pair<Integer, String>> sectionEntryDefinitionMap = sectionEntryMap.get(surveySectionNaturalKey);

            if (sectionEntryDefinitionMap == null)
            {
                sectionEntryDefinitionMap = new HashMap<>();
                sectionEntryMap.put(surveySectionNaturalKey, sectionEntryDefinitionMap);
            }

            //(poziom definicji wartości atrybutu)
            Pair<Integer, String> valueSectionEntryPair = new Pair<>(surveySectionEntryId, value);
            // When two rows share all four levels, the later one replaces the earlier pair, since
            // put overwrites.
            sectionEntryDefinitionMap.put(surveySectionEntryDefinitionId, valueSectionEntryPair);
        }

        resultSet.close();
        return result;
    }

    /**
     * Returns the creator and create date of one survey, or null when surveyId is null, in which
     * case no query runs, or when no row matches.
     */
    public Pair<Integer, Date> loadSurveyUserAndCreateDate(Integer surveyId) throws Exception
    {
        Pair<Integer, Date> result = null;

        if (surveyId != null)
        {
            DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
            List<DbParameter> parameters = new ArrayList<DbParameter>();

            DbParameterSingleValue dbReportAssignmentIdParameter = new DbParameterSingleValue("@SurveyId", DbType.Integer, surveyId);
            parameters.add(dbReportAssignmentIdParameter);

            String queryTemplate = "select CreatorPartyRoleId, CreateDate from dbo_Survey where SurveyId = @SurveyId";

            executeSingleQuery.setQueryTemplate(queryTemplate);
            executeSingleQuery.setParameterList(parameters);

            IDataReader resultSet = _connector.executeReader(executeSingleQuery);

            int userIdIdx = resultSet.getOrdinal("CreatorPartyRoleId");
            int createDateIdx = resultSet.getOrdinal("CreateDate");

            if (resultSet.nextResult())
            {
                Integer userId = resultSet.getInt32(userIdIdx);
                Date createDate = resultSet.getDateTime(createDateIdx);
                result = Pair.create(userId, createDate);
            }

            resultSet.close();
        }

        return result;
    }

    /**
     * Loads the values for synchronization sources.
     * @param synchronizationSources Synchronization sources - containing information both about entity (class id) and entity fields.
     * @throws Exception Exception.
     */
    public void loadValuesFromSynchronizationSources(Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> synchronizationSources, Integer consumerPromotionIdFromSurvey, Survey survey)
            throws Exception
    {
        // The outer map is filled in place. Each key pairs a source kind, compared with EntityType
        // values, with an id whose meaning depends on the kind: an attribute, entity field,
        // identifier type, product scope type or fact definition. The first loop collects ids per
        // kind, queries run once per kind with ids, and the second loop stores each found value;
        // sources with no matching row keep whatever value they had.
        EntityType entityType;

        // Entity id to attribute ids and entity id to element ids; findList takes both arrays, so
        // every listed attribute is fetched for every listed element of that entity.
        SparseArray<List<Integer>> entitiesAttributes = new SparseArray<List<Integer>>();
        SparseArray<List<Integer>> entitiesElementIds = new SparseArray<List<Integer>>();

        // Id lists filled by the first loop. Most are kept free of repeats with contains checks;
        // activities, activity definitions, promotion objects and target templates are added
        // without that check.
        List<SurveySynchronizationSource> consumerPromotionActivityCollection =
                new ArrayList<SurveySynchronizationSource>();
        List<Integer> consumerPromotionActivityDefinitionIdCollection =
                new ArrayList<Integer>();
        List<Integer> consumerPromotionIdCollection = new ArrayList<Integer>();
        List<Integer> consumerPromotionDefinitionIdCollection = new ArrayList<Integer>();
        List<Integer> partyRoleIdCollection = new ArrayList<Integer>();
        List<Integer> partyRoleIdForRegisteredIdentifierCollection = new ArrayList<Integer>();
        List<Integer> registeredIdentifierTypeIdCollection = new ArrayList<Integer>();
        List<Integer> consumerPromotionObjectCollection = new ArrayList<Integer>();
        List<Integer> productIdCollection = new ArrayList<Integer>();
        List<Integer> customerTatgetTemplateIdCollection = new ArrayList<Integer>();
        List<Integer> targetTemplateIdCollection = new ArrayList<Integer>();
        List<Integer> KPIProductScopeTypeIdCollection = new ArrayList<Integer>();
        List<Integer> KPIProductIdCollection = new ArrayList<Integer>();
        List<Integer> KPIProductCatalogEntryIdCollection = new ArrayList<Integer>();
        List<Integer> distributionHistoricFactsIdCollection = new ArrayList<Integer>();
        List<Integer> distributionHistoricFactTypesIdCollection = new ArrayList<Integer>();

        Pair<Integer, Integer> key;
        Map<SurveySynchronizationSource, Object> value;

        Set<SurveySynchronizationSource> keySet;

        // First pass: only collects ids; nothing is queried until every key has been seen.
        for(Map.Entry<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> entry : synchronizationSources.entrySet())
        {
            key = entry.getKey();
            value = entry.getValue();

            // For distribution facts the source's element id is the product and key.second the
            // fact definition, so the later query crosses every collected product with every
            // collected definition.
            if (key.first == EntityType.DistributionHistoryFactDefinition.getValue())
            {
                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    Integer productId = surveySynchronizationSource.getEntityElementId();

                    if (distributionHistoricFactsIdCollection.contains(productId) == false)
                    {
                        distributionHistoricFactsIdCollection.add(productId);
                    }

                    if (distributionHistoricFactTypesIdCollection.contains(key.second) == false)
                    {
                        distributionHistoricFactTypesIdCollection.add(key.second);
                    }

                }
            }

            else if (key.first == EntityType.Attribute.getValue())
            {
                // key.second is the attribute id; each source adds its entity id and element id to
                // the two sparse arrays.
                Integer attributeId = key.second;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    Integer entityId =  surveySynchronizationSource.getEntityId() ;
                    Integer entityElementId =  surveySynchronizationSource.getEntityElementId();
                    List<Integer> attributeIds = entitiesAttributes.get(entityId);

                    if (attributeIds == null)
                    {
                        attributeIds = new ArrayList<Integer>();
                        // append is tuned for ascending keys, and SparseArray falls back to an
                        // ordered insert when a smaller key arrives, so the order of sources does
                        // not matter.
                        entitiesAttributes.append(entityId.intValue(), attributeIds);
                    }

                    if (attributeIds.contains(attributeId) == false)
                    {
                        attributeIds.add(attributeId);
                    }

                    List<Integer> elementIds = entitiesElementIds.get(entityId);

                    if (elementIds == null)
                    {
                        elementIds = new ArrayList<Integer>();
                        entitiesElementIds.append(entityId, elementIds);
                    }

                    if (elementIds.contains(entityElementId) == false)
                    {
                        elementIds.add(entityElementId);
                    }
                }
            }
            else if (key.first == EntityType.EntityField.getValue())
            {
                // Entity field sources are sorted by the source's entity id into one id list per
                // entity kind; the field id itself is only needed in the second pass, where it
                // names the column.
                Integer elementId;
                Integer entityId;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    elementId = surveySynchronizationSource.getEntityElementId();
                    entityId = surveySynchronizationSource.getEntityId();

                    if (entityId == EntityType.ConsumerPromotion.getValue())
                    {
                        if (consumerPromotionIdCollection.contains(elementId) == false)
                            consumerPromotionIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ConsumerPromotionDefinition.getValue())
                    {
                        if (consumerPromotionDefinitionIdCollection.contains(elementId) == false)
                            consumerPromotionDefinitionIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ConsumerPromotionActivity.getValue())
                    {
                        // Activity sources are kept whole because their details element id later
                        // supplies the category filter.
                        consumerPromotionActivityCollection.add(surveySynchronizationSource);
                    }

                    else if (entityId == EntityType.ConsumerPromotionActivityDefinition.getValue())
                    {
                        consumerPromotionActivityDefinitionIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ConsumerPromotionObject.getValue())
                    {
                        consumerPromotionObjectCollection.add(elementId);
                    }

                    else if (entityId == EntityType.PartyRole.getValue())
                    {
                        if (partyRoleIdCollection.contains(elementId) == false)
                            partyRoleIdCollection.add(elementId);
                    }

                    else if (entityId == EntityType.ProductInstance.getValue())
                    {
                        if (productIdCollection.contains(elementId) == false)
                        {
                            productIdCollection.add(elementId);
                        }
                    }
                    else if (entityId == EntityType.Target.getValue())
                    {
                        // Sources of the Target entity type feed the target query. Without a
                        // details element id they count as plain template ids; with one they count
                        // as customer template ids.
                        if (surveySynchronizationSource.getDetailsEntityElementId() == null)
                        {
                            // A source with no details element id counts as a user target
                            // template; one with a details id counts as a customer template and is
                            // later matched on that client id.
                            targetTemplateIdCollection.add(elementId);
                        }
                        else
                        {
                            customerTatgetTemplateIdCollection.add(elementId);
                        }
                    }
                }
            }
            else if (key.first == EntityType.RegisteredIdentifierType.getValue())
            {
                // Only party role sources are collected. The identifier type id is added once per
                // key, even when none of its sources is a party role; keys are unique, so no type
                // repeats.
                Integer elementId;
                Integer entityId;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    elementId = surveySynchronizationSource.getEntityElementId();
                    entityId = surveySynchronizationSource.getEntityId();

                    if (entityId == EntityType.PartyRole.getValue())
                    {
                        if (!partyRoleIdForRegisteredIdentifierCollection.contains(elementId))
                            partyRoleIdForRegisteredIdentifierCollection.add(elementId);
                    }
                }
                registeredIdentifierTypeIdCollection.add(key.second);
            }
            else if (key.first == EntityType.ProductScopeType.getValue())
            {
                // Product sources feed the product list and catalog entry sources the catalog
                // entry list; the scope type is recorded once, however many sources the key has.
                Integer elementId;
                Integer entityId;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    elementId = surveySynchronizationSource.getEntityElementId();
                    entityId = surveySynchronizationSource.getEntityId();

                    if (entityId == EntityType.Product.getValue())
                    {
                        if (KPIProductIdCollection.contains(elementId) == false)
                            KPIProductIdCollection.add(elementId);
                    }
                    else if (entityId == EntityType.ProductCatalogEntry.getValue())
                    {
                        if (KPIProductCatalogEntryIdCollection.contains(elementId) == false)
                            KPIProductCatalogEntryIdCollection.add(elementId);
                    }

                    if (KPIProductScopeTypeIdCollection.contains(key.second) == false)
                    {
                        KPIProductScopeTypeIdCollection.add(key.second);
                    }
                }
            }
        }

        // Attribute values are loaded only when an attribute source exists. Each value is put into
        // the map of its (Attribute, attributeId) key under a source rebuilt from the value's own
        // entity and element ids; values whose attribute has no key are dropped.
        if ((entitiesAttributes.size() > 0) && (entitiesElementIds.size() > 0))
        {
            AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();

            Collection<AttributeValue> attributeValueCollection =
                    attributeValueRepository.findList(entitiesAttributes, entitiesElementIds);

            Integer attributeId;

            Map<SurveySynchronizationSource, Object> map;

            for (AttributeValue attributeValue : attributeValueCollection)
            {
                attributeId = attributeValue.getAttributeId();
                key = Pair.create(EntityType.Attribute.getValue(), attributeId);
                map = synchronizationSources.get(key);

                if (map != null)
                {
                    int entityId = attributeValue.getEntityId();

                    map.put(new SurveySynchronizationSource(entityId, attributeValue.getEntityElementId()),
                            attributeValue);
                }
            }
        }

        // A null table means its kind had no sources. The second loop expects the table of a kind
        // to exist whenever a source of that kind was collected.
        DataTable productInstance = null;
        if (productIdCollection.isEmpty() == false)
        {
            String productInstanceIds = CSVUtil.arrayListToString(productIdCollection);

            // Product instance ids are inlined as text; the product id comes back under field
            // alias 429 for the second loop.
            String query =
                    "SELECT pi.ProductInstanceId, " +
                            "pi.ProductId as '429' " +
                            "FROM dbo_ProductInstance pi " +
                            "WHERE pi.ProductInstanceId in (@ProductInstanceIds)";

            query = query.replace("@ProductInstanceIds", productInstanceIds);

            productInstance = _connector.executeDataTable(query);
        }

        DataTable partyRole = null;
        if (partyRoleIdCollection.isEmpty() == false)
        {
            String partyRoleIds = CSVUtil.arrayListToString(partyRoleIdCollection);

            // Party role ids are inlined; one row per role carries every field alias the second
            // loop may read.
            String query =
                    "SELECT pr.PartyRoleId, " +
                            "ag.Street as '167', " +
                            "ag.HouseNumber as '168', " +
                            "ag.City as '169', " +
                            "ag.PostalCode as '170', " +
                            "ag.CountyId as '172', " +
                            "ag.SubprovinceId as '173', " +
                            "ag.ProvinceId as '174', " +
                            "ag.CountryId as '175', " +
                            "pr.StatusId as '372', " +
                            "c.Latitude as '1249', " +
                            "c.Longitude as '1250', " +
                            "pr.Address as '2130', " +
                            "IFNULL(ona.Name, pr.Name) as '3098', " +
                            "pr.ShortName as '3099', " +
                            "s.Name as '3100', " +
                            "pr.PrimaryAddressEmail as '3101', " +
                            "pr.PrimaryAddressTelecom as '3102', " +
                            "pr.PrimaryAddressWebPage as '3103' " +
                            "FROM dbo_PartyRole pr " +
                            "join dbo_Status s " +
                            "on pr.StatusId = s.StatusId " +
                            "join dbo_Party p " +
                            "on pr.PartyId = p.PartyId " +
                            "left outer join dbo_AddressGeo ag " +
                            "on p.PrimaryGeoAddressId = ag.AddressGeoId " +
                            "left outer join dbo_Coordinates c " +
                            "on ag.CoordinatesId = c.CoordinatesId " +
                            "left outer join dbo_OrganizationName ona " +
                            "on ona.OrganizationNameId = p.PrimaryNameId " +
                            "WHERE pr.PartyRoleId in (@PartyRoleIds)";

            query = query.replace("@PartyRoleIds", partyRoleIds);

            partyRole = _connector.executeDataTable(query);
        }

        DataTable consumerPromotion = null;
        if (consumerPromotionIdCollection.isEmpty() == false)
        {
            // Promotion ids are inlined; the second loop finds rows by the ConsumerPromotionId
            // column.
            String consumerPromotionIds = CSVUtil.arrayListToString(consumerPromotionIdCollection);

            String query =
                    "SELECT ConsumerPromotionId, " +
                            "DateStart as '1318', " +
                            "DateEnd as '1319', " +
                            "StatusId as '1320', " +
                            "Name as '1321', " +
                            "Description as '1322', " +
                            "Comments as '1323', " +
                            "PlanedCost as '1324', " +
                            "Cost as '1325' " +
                            "FROM dbo_ConsumerPromotion " +
                            "WHERE ConsumerPromotionId in ( @ConsumerPromotionIds )";

            query = query.replace("@ConsumerPromotionIds", consumerPromotionIds);

            consumerPromotion = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionDefinition = null;

        // When the survey has its own promotion, the union form returns that promotion's
        // definition only inside its schedule, while other requested definitions come back
        // unfiltered. Example: a promotion running 5 to 20 May with a schedule of 1 to 31 May
        // passes, since 5 is at least 1 and 20 at most 31; a schedule of 10 to 31 May does not.
        if (consumerPromotionDefinitionIdCollection.isEmpty() == false && consumerPromotionIdFromSurvey != null)
        {

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            // Loads the survey's promotion to take its definition id and its dates as bound
            // parameters.
            ConsumerPromotion consumerPromotionFormSurvey = ConsumerPromotion.find(consumerPromotionIdFromSurvey);

            String consumerPromotionDefinitionIds = CSVUtil.arrayListToString(consumerPromotionDefinitionIdCollection);

            String querySelectConsumerPromotionDefinition =
                    "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
                            "ads.DateStart as '1406', " +
                            "ads.DateEnd as '1407', " +
                            "cpd.Name as '1296', " +
                            "cpd.Description as '1297', " +
                            "cpd.PlannedCost as '1299' " +
                            "FROM dbo_ConsumerPromotionDefinition cpd " +
                            "JOIN dbo_ActionDefinitionSchedule ads " +
                                "ON EntityId = 220 AND ActionDefinitionId = @ConsumerPromotionDefinitionId " +
                            "WHERE cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId " +
                            "AND ( " +
                            "(@DateStart is null AND @DateEnd is null AND ifnull(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') )" +
                            "OR (@DateStart >= ifnull(ads.DateStart,@DateStart) and @DateEnd <= ifnull(ads.DateEnd,@DateEnd)) ) " +
                            "union " +
                            "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
                            "ads.DateStart as '1406', " +
                            "ads.DateEnd as '1407', " +
                            "cpd.Name as '1296', " +
                            "cpd.Description as '1297', " +
                            "cpd.PlannedCost as '1299' " +
                            "FROM dbo_ConsumerPromotionDefinition cpd " +
                            "LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads " +
                            "ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId " +
                            "WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) " +
                            "AND cpd.ConsumerPromotionDefinitionId <> @ConsumerPromotionDefinitionId " ;

            // Only the id list is inlined; the promotion's definition id and dates stay bound, so
            // the same @name may appear several times in the text.
            querySelectConsumerPromotionDefinition = querySelectConsumerPromotionDefinition.
                    replace("@ConsumerPromotionDefinitionIds", consumerPromotionDefinitionIds);

            DbParameterSingleValue consumerPromotionIdParam = createParameter("@ConsumerPromotionDefinitionId", DbType.Integer,
                    consumerPromotionFormSurvey.getConsumerPromotionDefinitionId());
            parameterList.add(consumerPromotionIdParam);

            DbParameterSingleValue consumerPromotionDateStartParam = createParameter("@DateStart", DbType.DateTime,
                    consumerPromotionFormSurvey.getDateStart());
            parameterList.add(consumerPromotionDateStartParam);

            DbParameterSingleValue consumerPromotionDateEndParam = createParameter("@DateEnd", DbType.DateTime,
                    consumerPromotionFormSurvey.getDateEnd());
            parameterList.add(consumerPromotionDateEndParam);

            query.setQueryTemplate(querySelectConsumerPromotionDefinition);
            query.setParameterList(parameterList);

            consumerPromotionDefinition = _connector.executeDataTable(query);
        }
        else if (consumerPromotionDefinitionIdCollection.isEmpty() == false)
        {
            // Without a survey promotion the plain form returns each requested definition with its
            // schedule dates, if any.
            String consumerPromotionDefinitionIds = CSVUtil.arrayListToString(consumerPromotionDefinitionIdCollection);

            String query =
                    "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
                                   "ads.DateStart as '1406', " +
                                   "ads.DateEnd as '1407', " +
                                   "cpd.Name as '1296', " +
                                   "cpd.Description as '1297', " +
                                   "cpd.PlannedCost as '1299' " +
                            "FROM dbo_ConsumerPromotionDefinition cpd " +
                            "LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads " +
                            "ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId " +
                            "WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) " ;

            query = query.replace("@ConsumerPromotionDefinitionIds", consumerPromotionDefinitionIds);

            consumerPromotionDefinition = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionActivities= null;

        if (consumerPromotionActivityCollection.isEmpty() == false)
        {
            // -1 disables the category filter in SQL. The last activity source that has a details
            // element id sets the category for the whole query. Example: details null, 7, null in
            // that order filters every requested activity to category 7.
            int categoryId = -1;
            Integer consumerPromotionActivityId;

            List<Integer> consumerPromotionActivityIdList = new ArrayList<Integer>();

            for (SurveySynchronizationSource surveySynchronizationSource : consumerPromotionActivityCollection)
            {
                consumerPromotionActivityId = surveySynchronizationSource.getEntityElementId();
                consumerPromotionActivityIdList.add(consumerPromotionActivityId);

                Integer detailsEntityElementId = surveySynchronizationSource.getDetailsEntityElementId();
                if (detailsEntityElementId != null)
                {
                    categoryId = detailsEntityElementId;
                }
            }

            String consumerPromotionActivityIds = CSVUtil.arrayListToString(consumerPromotionActivityIdList);

            String query =
                    "SELECT cpa.ConsumerPromotionActivityId, " +
                            "cpa.DateStart as '1357', " +
                            "cpa.DateEnd as '1358', " +
                            "cpa.Description as '1359', " +
                            "cpa.Comment as '1360', " +
                            "cpa.PlannedQuantity as '1361', " +
                            "cpa.Quantity as '1362', " +
                            "cpa.PlannedCost as '1363', " +
                            "cpa.Cost as '1364', " +
                            "cpat.Name as '1339' " +
                            "FROM dbo_ConsumerPromotionActivity cpa " +
                            "join dbo_ConsumerPromotionActivityType cpat " +
                            "on cpa.ConsumerPromotionActivityType = cpat.ConsumerPromotionActivityTypeId " +
                            "WHERE cpa.ConsumerPromotionActivityId in (@ConsumerPromotionActivityIds) " +
                            "AND (cpa.ConsumerPromotionActivityCategoryId = @CategoryId OR @CategoryId = -1) ";

            query = query.replace("@ConsumerPromotionActivityIds", consumerPromotionActivityIds);
            // replaceAll treats the placeholder as a pattern, which here is plain text; both
            // occurrences receive the number.
            query = query.replaceAll("@CategoryId", Integer.toString(categoryId));

            consumerPromotionActivities = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionActivitiesDefinition = null;
        if (consumerPromotionActivityDefinitionIdCollection.isEmpty() == false)
        {
            // Definition ids are inlined; rows are later found through the
            // ConsumerPromotionActivityDefinitionId column.
            String consumerPromotionActivityDefinitionIds = CSVUtil.arrayListToString(consumerPromotionActivityDefinitionIdCollection);

            String query =
                    "SELECT cpad.ConsumerPromotionActivityDefinitionId, " +
                            "cpad.Description as '1347', " +
                            "cpad.PlannedQuantity as '1346', " +
                            "cpad.PlannedCost as '1351', " +
                            "cpat.Name as '1400' " +
                            "FROM dbo_ConsumerPromotionActivityDefinition cpad " +
                            "join dbo_ConsumerPromotionActivityType cpat " +
                            "on cpat.ConsumerPromotionActivityTypeId = cpad.ConsumerPromotionActivityTypeId " +
                            "WHERE cpad.ConsumerPromotionActivityDefinitionId in (@ConsumerPromotionActivityDefinitionIds)";

            query = query.replace("@ConsumerPromotionActivityDefinitionIds", consumerPromotionActivityDefinitionIds);

            consumerPromotionActivitiesDefinition = _connector.executeDataTable(query);
        }

        DataTable consumerPromotionObjects = null;

        if (consumerPromotionObjectCollection.isEmpty() == false)
        {
            // Object ids are inlined; rows are later found through the ConsumerPromotionObjectId
            // column.
            String query =
                    "SELECT ConsumerPromotionObjectId, Price as '1378' " +
                            "FROM dbo_ConsumerPromotionObject " +
                            "WHERE ConsumerPromotionObjectId IN (@ConsumerPromotionObjectIds)";

            query = query.replace("@ConsumerPromotionObjectIds", CSVUtil.arrayListToString(consumerPromotionObjectCollection));

            consumerPromotionObjects = _connector.executeDataTable(query);
        }

        DataTable registeredIdentifiers = null;

        // Retrieve values for identifiers.
        if (registeredIdentifierTypeIdCollection.isEmpty() == false)
        {
            // Union of identifiers held by the party role and those held by its party. The NOT IN
            // clause drops party-level rows whose RegisteredIdentifierId already appeared at role
            // level; a party-level identifier of the same type with a different id still comes
            // back, and the lookup then takes the first matching row.
            String query =
                    "select pr.PartyRoleId as 'PartyRoleId', ri1.RegisteredIdentifierTypeId as 'RegisteredIdentifierTypeId', ri1.Identifier as 'Identifier' " +
                            "from dbo_PartyRole pr " +
                            "join dbo_RegisteredIdentifier ri1 on pr.PartyRoleId = ri1.PartyRoleId and ri1.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
                            "where ri1.Identifier is not null " +
                            "and pr.PartyRoleId in (@PartyRoleIds) " +
                            "union " +
                            "select pr.PartyRoleId as 'PartyRoleId', ri2.RegisteredIdentifierTypeId as 'RegisteredIdentifierTypeId', ri2.Identifier as 'Identifier' " +
                            "from dbo_PartyRole pr " +
                            "join dbo_RegisteredIdentifier ri2 on pr.PartyId = ri2.PartyId and ri2.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
                            "where ri2.Identifier is not null " +
                            "and pr.PartyRoleId in (@PartyRoleIds)" +
                            "and ri2.RegisteredIdentifierId not in ( " +
                            "select RegisteredIdentifierId from dbo_PartyRole pr " +
                            "join dbo_RegisteredIdentifier ri1 on pr.PartyRoleId = ri1.PartyRoleId and ri1.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
                            "where ri1.Identifier is not null and pr.PartyRoleId in (@PartyRoleIds) " +
                            ")";

            // Each placeholder occurs several times, and replace substitutes every occurrence with
            // the inlined list.
            query = query.replace("@PartyRoleIds", CSVUtil.arrayListToString(partyRoleIdForRegisteredIdentifierCollection));
            query = query.replace("@RegisteredIdentifierTypeIds", CSVUtil.arrayListToString(registeredIdentifierTypeIdCollection));

            registeredIdentifiers = _connector.executeDataTable(query);
        }

        DataTable targetObjects = null;

        // Retrieve values for target template.
        if (targetTemplateIdCollection.isEmpty() == false || customerTatgetTemplateIdCollection.isEmpty() == false)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            // A -1 keeps each IN list non-empty when only one kind of target template was
            // requested.
            if (targetTemplateIdCollection.isEmpty())
                targetTemplateIdCollection.add(-1);
            if (customerTatgetTemplateIdCollection.isEmpty())
                customerTatgetTemplateIdCollection.add(-1);

            String selectQueryTemplate = "select \n" +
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

            // @customerTargetTemplateIds does not contain the text @targetTemplateIds, so
            // replacing the plain list first leaves the customer placeholder intact.
            selectQueryTemplate = selectQueryTemplate.replaceAll("@targetTemplateIds", CSVUtil.arrayListToString(targetTemplateIdCollection));
            selectQueryTemplate = selectQueryTemplate.replaceAll("@customerTargetTemplateIds", CSVUtil.arrayListToString(customerTatgetTemplateIdCollection));
            query.setQueryTemplate(selectQueryTemplate);

            // Targets must be valid on the survey's create date, not on today's date.
            DbParameterSingleValue dateParameter = new DbParameterSingleValue("@date", DbType.DateTime, survey.getCreateDate());
            parameterList.add(dateParameter);

            // Targets are read for the audited survey's user when this survey audits another,
            // otherwise for the signed-in user.
            Integer userId = survey.getAuditedSurveyUserId() == null ? ApplicationContext.getInstance().getApplicationInfo().getUserId() : survey.getAuditedSurveyUserId();

            DbParameterSingleValue userIdParameter = new DbParameterSingleValue("@userId", DbType.Integer, userId);
            parameterList.add(userIdParameter);

            DbParameterSingleValue clientPartyRoleIdParameter = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer, survey.getClientPartyRoleId());
            parameterList.add(clientPartyRoleIdParameter);

            query.setParameterList(parameterList);

            targetObjects = _connector.executeDataTable(query);
        }

        DataTable distributionHistoricFactsValues = null;

        if (distributionHistoricFactsIdCollection.isEmpty() == false &&
                distributionHistoricFactTypesIdCollection.isEmpty() == false)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            // The client id is bound as a parameter; product and definition lists are inlined as
            // text.
            int clientPartyRoleId = survey.getClientPartyRoleId();

            // The newest fact per definition and product for the client, ordered newest first, so
            // when facts tie on their newest date the lookup takes whichever row comes first.
            String queryStr =
                    "select dhf.ProductId, dhf.Value, dhf.DistributionHistoryFactDefinitionId " +
                            "from dbo_DistributionHistoryFact dhf " +
                            "join (select productId, DistributionHistoryFactDefinitionId, max(date) as xdate " +
                            "from dbo_DistributionHistoryFact " +
                            "where DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) " +
                            "and PartyRoleId = @clientPartyRoleId " +
                            "group by DistributionHistoryFactDefinitionId, productId) " +
                            "as x on x.productId = dhf.productId and dhf.Date = x.xdate " +
                            "and dhf.DistributionHistoryFactDefinitionId = x.DistributionHistoryFactDefinitionId " +
                            "where dhf.DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) " +
                            "AND dhf.ProductId in (@productId) " +
                            "AND dhf.PartyRoleId = @clientPartyRoleId " +
                            "ORDER BY dhf.Date DESC ";

            queryStr = queryStr.replace("@productId", CSVUtil.arrayListToString(distributionHistoricFactsIdCollection, true));
            queryStr = queryStr.replace("@distributionHistoryFactDefinitionId", CSVUtil.arrayListToString(distributionHistoricFactTypesIdCollection, true));

            query.setQueryTemplate(queryStr);
            query.addSingleParameter("@clientPartyRoleId", DbType.Integer, clientPartyRoleId);

            distributionHistoricFactsValues = _connector.executeDataTable(query);
        }

        DataTable KPIValues = null;
        DataTable standardValues = null;
        // KPI and standard values are fetched together, only when at least one scope type and at
        // least one product or catalog entry id were collected.
        if (KPIProductScopeTypeIdCollection.isEmpty() == false &&
                (KPIProductCatalogEntryIdCollection.isEmpty() == false || KPIProductIdCollection.isEmpty() == false))
        {
            // Retrieves KPI values for both products and product catalog entries of the requested product scope types.
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            // Each half tags its rows with a literal EntityId; findRowWithKPIValueForProduct
            // compares that literal with the source's entity id, so a source finds only rows from
            // the half whose literal equals its own entity id.
            String queryStr =
                     "SELECT \n" +
                     	"\t ps.ProductScopeTypeId as ProductScopeTypeId,\n"+
                        "    82 as EntityId,\n" +
                        "    psl.ProductId as EntityElementId,\n" +
                        "    psl.KPIValue as Value,\n" +
                     	"\t psl.ThresholdId as ThresholdId \n" +
                        "FROM \n" +
                        "    dbo_ProductScopeLine psl \n" +
                        "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
                        "    JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n" +
                        "WHERE \n" +
                        "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
                        "    AND psl.ProductId in (@ProductIds)\n" +
                        "    AND cps.ClientPartyRoleId = @ClientPartyRoleId\n" +
                        "UNION\n" +
                        "SELECT \n" +
                     	"\t ps.ProductScopeTypeId as ProductScopeTypeId,\n" +
                        "    84 as EntityId,\n" +
                        "    prdce.ProductCatalogEntryId as EntityElementId,\n" +
                        "    psl.KPIValue as Value, \n" +
                     	"\t psl.ThresholdId as ThresholdId \n" +
                        "FROM \n" +
                        "    dbo_ProductScopeLine psl \n" +
                        "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
                        "    JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n" +
                        "    JOIN dbo_ProductCatalogEntry prdce ON psl.ProductId = prdce.ProductId\n" +
                        "WHERE \n" +
                        "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
                        "    AND prdce.ProductCatalogEntryId in (@ProductCatalogEntryIds)\n" +
                        "    AND cps.ClientPartyRoleId = @ClientPartyRoleId"
                    ;

            queryStr = queryStr.replace("@ProductScopeTypeIds", CSVUtil.arrayListToString(KPIProductScopeTypeIdCollection));
            queryStr = queryStr.replace("@ProductIds", CSVUtil.arrayListToString(KPIProductIdCollection, true));
            queryStr = queryStr.replace("@ProductCatalogEntryIds", CSVUtil.arrayListToString(KPIProductCatalogEntryIdCollection, true));

            query.setQueryTemplate(queryStr);
            query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, survey.getClientPartyRoleId());

            KPIValues = _connector.executeDataTable(query);

            DbExecuteSingleQuery standardQuery = new DbExecuteSingleQuery();

            // Standard values come from scopes bound to the survey's communication through
            // DocumentDefinitionId instead of from the client's current scope, and they carry no
            // threshold.
            queryStr =
                     "SELECT \n" +
                            "\t ps.ProductScopeTypeId as ProductScopeTypeId,\n"+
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
                            "    AND ps.DocumentDefinitionId = @CommunicationId "
            ;

            queryStr = queryStr.replace("@ProductScopeTypeIds", CSVUtil.arrayListToString(KPIProductScopeTypeIdCollection));
            queryStr = queryStr.replace("@ProductIds", CSVUtil.arrayListToString(KPIProductIdCollection, true));
            queryStr = queryStr.replace("@ProductCatalogEntryIds", CSVUtil.arrayListToString(KPIProductCatalogEntryIdCollection, true));

            standardQuery.setQueryTemplate(queryStr);
            standardQuery.addSingleParameter("@ClientPartyRoleId", DbType.Integer, survey.getClientPartyRoleId());
            standardQuery.addSingleParameter("@CommunicationId", DbType.Integer, survey.getCommunicationId());

            standardValues = _connector.executeDataTable(standardQuery);
        }

        // Second pass: fills each source's value from the tables fetched above. Kinds without a
        // branch here keep the values they already had, including attribute values set earlier.
        for (Map.Entry<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> entry : synchronizationSources.entrySet())
        {
            key = entry.getKey();

            if (key.first == EntityType.EntityField.getValue())
            {
                Integer entityFieldId;
                DataRowCollection rows;
                DataRow dataRow;
                Object valueAsObject;

                entityFieldId = key.second;

                value = entry.getValue();

                keySet = value.keySet();

                for (SurveySynchronizationSource surveySynchronizationSource: keySet)
                {
                    // Sources whose entity type has no case below are left unchanged.
                    entityType = EntityType.getType(surveySynchronizationSource.getEntityId());

                    switch (entityType)
                    {
                        case Target:
                            // An empty target table leaves every target source unset.
                            rows = targetObjects.getRows();
                            if (rows.isEmpty() == false)
                            {
                                // Customer targets are matched on the template id and on the
                                // client id held in the source's details element id.
                                dataRow = findRowForTarget(rows, surveySynchronizationSource.getEntityElementId(),
                                        surveySynchronizationSource.getDetailsEntityElementId());

                                if (dataRow != null)
                                {
                                    // The entity field id doubles as the column alias the query
                                    // gave that field, so the key's second value names the column
                                    // to read.
                                    valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                    value.put(surveySynchronizationSource, valueAsObject);
                                }
                            }
                            break;
                        case PartyRole:
                            rows = partyRole.getRows();

                            dataRow = findRowForPartyRole(rows, surveySynchronizationSource.getEntityElementId());

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ProductInstance:
                            rows = productInstance.getRows();

                            dataRow = findRowForProductInstance(rows, surveySynchronizationSource.getEntityElementId());

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ConsumerPromotion:
                            // Promotion and promotion definition tables are checked for null
                            // first; the definition table stays null when no definition ids were
                            // collected.
                            if (consumerPromotion != null) {
                                rows = consumerPromotion.getRows();

                                Integer consumerPromotionId = surveySynchronizationSource.getEntityElementId();

                                dataRow = findRowForIdAndMapping(rows, consumerPromotionId, "ConsumerPromotionId");

                                if (dataRow != null) {
                                    valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                    value.put(surveySynchronizationSource, valueAsObject);
                                }
                            }
                            break;
                        case ConsumerPromotionDefinition:
                            if (consumerPromotionDefinition != null) {
                                rows = consumerPromotionDefinition.getRows();
                                Integer consumerPromotionIdDefinitionId = surveySynchronizationSource.getEntityElementId();
                                dataRow = findRowForIdAndMapping(rows, consumerPromotionIdDefinitionId, "ConsumerPromotionDefinitionId");

                                if (dataRow != null) {
                                    valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                    value.put(surveySynchronizationSource, valueAsObject);
                                }
                            }
                            break;
                        case ConsumerPromotionActivity:
                            rows = consumerPromotionActivities.getRows();

                            Integer consumerPromotionActivityId = surveySynchronizationSource.getEntityElementId();

                            // The generic id lookup is used with the activity id column; the
                            // definition case below reuses it with the definition id column.
                            dataRow = findRowForConsumerPromotionActivity(rows, consumerPromotionActivityId, "ConsumerPromotionActivityId");

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ConsumerPromotionActivityDefinition:
                            rows = consumerPromotionActivitiesDefinition.getRows();
                            Integer consumerPromotionActivityDefinitionId = surveySynchronizationSource.getEntityElementId();
                            dataRow = findRowForConsumerPromotionActivity(rows, consumerPromotionActivityDefinitionId, "ConsumerPromotionActivityDefinitionId");

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());
                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                        case ConsumerPromotionObject:
                            rows = consumerPromotionObjects.getRows();

                            Integer entityElementId = surveySynchronizationSource.getEntityElementId();

                            dataRow = findRowForConsumerPromotionObject(rows, entityElementId);

                            if (dataRow != null)
                            {
                                valueAsObject = dataRow.getValueAsObject(entityFieldId.toString());

                                value.put(surveySynchronizationSource, valueAsObject);
                            }
                            break;
                    }
                }
            }
            else if (key.first == EntityType.RegisteredIdentifierType.getValue())
            {
                Integer registeredIdentifierTypeId;
                DataRowCollection rows;
                DataRow dataRow;
                Object valueAsObject;

                registeredIdentifierTypeId = key.second;

                value = entry.getValue();

                keySet = value.keySet();

                for (SurveySynchronizationSource surveySynchronizationSource: keySet)
                {
                    if (surveySynchronizationSource.getEntityId() == EntityType.PartyRole.getValue())
                    {
                        // The value is read from the Identifier column of the row matching both
                        // the party role and this key's identifier type.
                        rows = registeredIdentifiers.getRows();

                        dataRow = findRowWithRegisteredIdentifierForPartyRole(rows, registeredIdentifierTypeId, surveySynchronizationSource.getEntityElementId());

                        if (dataRow != null)
                        {
                            valueAsObject = dataRow.getValueAsObject("Identifier");

                            value.put(surveySynchronizationSource, valueAsObject);
                        }
                    }
                }
            }

            else if (key.first == EntityType.DistributionHistoryFactDefinition.getValue() && distributionHistoricFactsValues != null)
            {
                // Runs only when the fact table was fetched; each source reads the newest fact for
                // its product under this key's definition.
                Integer elementId;
                value = entry.getValue();

                keySet = value.keySet();

                for (SurveySynchronizationSource surveySynchronizationSource: keySet)
                {
                    elementId = surveySynchronizationSource.getEntityElementId();

                    DataRowCollection rows = distributionHistoricFactsValues.getRows();
                    DataRow dataRow = findRowWithProduct(rows, elementId, key.second);
                    if (dataRow != null)
                    {
                        Object valueAsObject = dataRow.getValueAsObject("Value");
                        value.put(surveySynchronizationSource, valueAsObject);
                    }
                }
            }
            else if (key.first == EntityType.ProductScopeType.getValue() && KPIValues != null)
            {
                // Each value becomes a ProductScopeSynchronizationValue combining KPI, threshold
                // and standard value. One already in the map is reused and updated; otherwise one
                // is created only when a KPI or standard row exists. Replacing the value of a key
                // already in the map leaves the key set being iterated unchanged.
                value = entry.getValue();
                Object valueAsObject;

                int productScopeTypeId = key.second;

                for (SurveySynchronizationSource surveySynchronizationSource: value.keySet())
                {
                    DataRowCollection rows = KPIValues.getRows();
                    DataRow dataRow = findRowWithKPIValueForProduct(rows, productScopeTypeId, surveySynchronizationSource.getEntityId(), surveySynchronizationSource.getEntityElementId());

                    ProductScopeSynchronizationValue kpiAndStandardValue = (ProductScopeSynchronizationValue)value.get(surveySynchronizationSource);

                    if (dataRow != null)
                    {
                        valueAsObject = dataRow.getValueAsObject("Value");
                        Integer thresholdId = dataRow.getValueAsInt("ThresholdId");

                        if (kpiAndStandardValue == null)
                        {
                            kpiAndStandardValue = new ProductScopeSynchronizationValue();
                            value.put(surveySynchronizationSource, kpiAndStandardValue);
                        }

                        kpiAndStandardValue.setKpiValue(valueAsObject);
                        kpiAndStandardValue.setThresholdId(thresholdId);
                    }

                    // standardValues is fetched in the same block as KPIValues, so it is present
                    // whenever this branch runs.
                    DataRowCollection standardValueRows = standardValues.getRows();
                    DataRow standardValueRow = findRowWithKPIValueForProduct(standardValueRows, productScopeTypeId, surveySynchronizationSource.getEntityId(), surveySynchronizationSource.getEntityElementId());

                    if (standardValueRow != null)
                    {
                        BigDecimal standardValue = standardValueRow.getValueAsReal("Value");

                        if (kpiAndStandardValue == null)
                        {
                            kpiAndStandardValue = new ProductScopeSynchronizationValue();
                            value.put(surveySynchronizationSource, kpiAndStandardValue);
                        }

                        kpiAndStandardValue.setStandardValue(standardValue);
                    }
                }
            }
        }
    }

    /**
     * Modifies entity in database.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // Saves a survey and everything attached to it between one beginTransaction and
        // commitTransaction on the connector, rolling back and rethrowing on any exception. The
        // state chooses the row operation; attributes, pages, task and targets follow for every
        // handled state. Returns the saved survey, or null for a deleted one, since deleteEntity
        // returns null.
        try
        {
            this._connector.beginTransaction();

            Survey survey = (Survey)item;

            int id = survey.getId();

            // A survey without an id gets one from the table pool here; the same id is passed to
            // the insert and to every page.
            if (id == 0)
            {
                id = this.getNextSurveyId();
            }

            EntityState entityState = item.getState();

            switch (entityState)
            {
                // Unchanged writes no survey row, but attributes, pages, task and targets below
                // are still processed.
                case Unchanged:
                {
                    break;
                }
                case New:
                {
                    item = this.insertEntity(survey, id);
                    break;
                }
                case Changed:
                {
                    item = this.updateEntity(survey);
                    break;
                }
                case Deleted:
                {
                    item = this.deleteEntity(survey);
                    break;
                }
                default:
                {
                    // Any other state stops the save before attributes or pages run; the catch
                    // below rolls the transaction back.
                    throw new LibraryException(
                            Dictionary.getInstance().translate("0560e266-1aa8-4a75-a801-0d82bc76a26f", "Nieobsługiwany stan encji.", ContextType.Error));
                }
            }

            // Save attributes.
            this.modifyAllAttributes(survey, entityState);

            // Save pages.
            this.modifyPageCollection(survey, id);

            // Save survey task.
            this.modifyTask(survey);

            //calculate named targets for this survey
            this.calculateTargets(survey);

            // Delete external files from temporary location.
            ExternalFileManager.getInstance().clearExternalTempFiles("survey_temp");

            // The commit follows the temp file cleanup, and the rule result cache is cleared only
            // after a successful commit, so a failed save keeps the cached results.
            this._connector.commitTransaction();
            survey.clearRuleResultCache();

        }
        catch (Exception exception)
        {
            // Rolls back the transaction opened at the start and rethrows the original exception
            // unchanged.
            this._connector.rollbackTransaction();
            throw exception;
        }

        return item;
    }
    /**
     * Filters a comma separated list of survey ids to those the user created for the client,
     * returning them again as comma separated text, or null when none remain. Example: for "7,9"
     * where only survey 9 matches, the result is "9".
     */
    public String narrowSurveyToClient(Integer creatorPartyRoleId, Integer clientPartyRoleId, String targetProfileElements) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	// Add parameter 'creatorPartyRoleId'.
    	DbParameterSingleValue userIdParam = this.createParameter("@CreatorPartyRoleId", DbType.Integer,
    			creatorPartyRoleId);
    	parameterList.add(userIdParam);
    	
    	// Add parameter 'clientPartyRoleId'.
    	DbParameterSingleValue clientPartyRoleIdParam = this.createParameter("@ClientPartyRoleId", DbType.Integer,
    			clientPartyRoleId);
    	parameterList.add(clientPartyRoleIdParam);

    	// Only the id list is inlined into the query, so anything else is stripped from it.
    	query.setQueryTemplate("select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and ClientPartyRoleId = @ClientPartyRoleId and SurveyId in (@SurveyIds)"
    			.replace("@SurveyIds", targetProfileElements.replaceAll("[^0-9,\\s-]", "")));
    	query.setParameterList(parameterList);
    	StringBuilder result = new StringBuilder();
    	IDataReader reader = _connector.executeReader(query);
    	// isFirst puts a comma before every id except the first.
    	boolean isFirst = true;
    	while (reader.nextResult())
		{
    		if(!isFirst){
    			result.append(",");
    		}else{
    			isFirst = false;
    		}
    		result.append(reader.getInt32(0));
		}
    	reader.close();
    	// An empty result is reported as null rather than an empty string.
    	return result.length() > 0 ? result.toString() : null; 
    	
    }
    /**
     * Same filtering as narrowSurveyToClient but only by creator, so surveys for any client are
     * kept. The result is comma separated text, or null when no id matches.
     */
    public String narrowSurveyToUser(int creatorPartyRoleId, String targetProfileElements) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	// Add parameter 'creatorPartyRoleId'.
    	DbParameterSingleValue userIdParam = this.createParameter("@CreatorPartyRoleId", DbType.Integer,
    			creatorPartyRoleId);
    	parameterList.add(userIdParam);

    	// Only the id list is inlined into the query, so anything else is stripped from it.
    	query.setQueryTemplate("select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and SurveyId in (@SurveyIds)"
    			.replace("@SurveyIds", targetProfileElements.replaceAll("[^0-9,\\s-]", "")));
    	query.setParameterList(parameterList);
    	StringBuilder result = new StringBuilder();
    	IDataReader reader = _connector.executeReader(query);
    	boolean isFirst = true;
    	while (reader.nextResult())
		{
    		if(!isFirst){
    			result.append(",");
    		}else{
    			isFirst = false;
    		}
    		result.append(reader.getInt32(0));
		}
    	reader.close();
    	return result.length() > 0 ? result.toString() : null; 
    	
    }
    /**
     * Rollback current transaction
     */
    public void rollbackTransaction()
    {
    	this._connector.rollbackTransaction();
    }
    
	/**
	 * Writes synchronized collections into a promotion. The outer map is keyed by synchronization
	 * target id and the inner one by role type or by category; each inner collection carries ids
	 * to add and to remove. For every target kind, existing items are first deleted when removed
	 * or not re-added, then missing ones are created. Repositories are fetched once before the
	 * loop.
	 */
	public void saveSynchronizedObjects(ConsumerPromotion consumerPromotion,
			Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> outSynchronizationObjects) throws Exception
	{
		Iterator<Entry<Integer, Map<Integer, SurveySynchronizationObjectCollection>>> it = outSynchronizationObjects.entrySet().iterator();
		ConsumerPromotionType consumerPromotionType = consumerPromotion.getConsumerPromotionType();
		Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();
		
		//Extract consumer promotion repositories to not be fetched in each iteration
		ConsumerPromotionRoleDefinitionRepository consumerPromotionRoleDefinitionRepository = getConsumerPromotionRoleDefinitionRepository();
		ConsumerPromotionRoleRepository consumerPromotionRoleRepository = getConsumerPromotionRoleRepository();
		ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
		ConsumerPromotionObjectCategoryRepository consumerPromotionObjectCategoryRepository = getConsumerPromotionObjectCategoryRepository();
		ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();
		ConsumerPromotionTypeAvailableActivityTypeRepository consumerPromotionTypeAvailableActivityTypeRepository = getConsumerPromotionTypeAvailableActivityTypeRepository();
		
		while(it.hasNext())
		{
			Entry<Integer, Map<Integer, SurveySynchronizationObjectCollection>> entry = it.next();
			Integer surveyObjectSynchronizationTargetId = entry.getKey();
			// Target ids with no matching SurveyObjectSynchronizationTarget are skipped.
			SurveyObjectSynchronizationTarget surveyObjectSynchronizationTarget = SurveyObjectSynchronizationTarget.getType(surveyObjectSynchronizationTargetId);
			
			if(surveyObjectSynchronizationTarget != null)
			{
				Map<Integer, SurveySynchronizationObjectCollection> synchronizationFeatureEntities = entry.getValue();
				Iterator<Entry<Integer, SurveySynchronizationObjectCollection>> entitiesIterator = synchronizationFeatureEntities.entrySet().iterator();
				
				switch (surveyObjectSynchronizationTarget) 
				{
					case ConsumerPromotionRole:
					{
						while(entitiesIterator.hasNext())
						{
							Entry<Integer, SurveySynchronizationObjectCollection> entryEntities = entitiesIterator.next();
							Integer consumerPromotionRoleTypeId = entryEntities.getKey();
							SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = entryEntities.getValue();
							Map<Integer, List<SurveySynchronizationObject>> synchPartyRoleIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd();
							Map<Integer, List<SurveySynchronizationObject>> synchPartyRoleIdsToDelete = surveySynchronizationObjectCollection.getObjectsToRemove();
							
							//Populate custom profile - add and delete synchronized elements
							
							// Fetch consumerPromotionRoleDefinitionId for the set consumerPromotionType and roleType.
							Integer consumerPromotionRoleDefinitionId = 
									consumerPromotionRoleDefinitionRepository.getConsumerPromotionRoleDefinitionId(
											consumerPromotionType.getConsumerPromotionTypeId(),
											consumerPromotionRoleTypeId,
											ConsumerPromotionRoleMultiplicity.Many.getValue());
							
							//find consumer promotion roles of the consumer promotion
							List<ConsumerPromotionRole> consumerPromotionRoles = 
									consumerPromotionRoleRepository.getConsumerPromotionRoles(
											EntityType.ConsumerPromotion.getValue(), // Entity Id,
                                            consumerPromotionId, // Entity Element Id,
                                            consumerPromotionRoleDefinitionId);// Consumer promotion role definition id
							
							//Delete consumer promotion roles that are removed or no longer among the synchronized values
							if(consumerPromotionRoles != null)
							{
								// A role is deleted when its party role is listed for removal or
								// missing from the add set, so a null add set deletes every role.
								// Example: roles for party roles 10 and 11 with adds {11, 12}
								// delete 10, keep 11, and the loop below creates 12.
								for(ConsumerPromotionRole consumerPromotionRole : consumerPromotionRoles)
								{
									Integer partyRoleId =  consumerPromotionRole.getPartyRoleId();
									
									//Delete existing consumer promotion roles to remove - not existing in the new synchronized values
									if((synchPartyRoleIdsToDelete != null && synchPartyRoleIdsToDelete.containsKey(partyRoleId))
											|| // Or delete not fetched
											(synchPartyRoleIdsToAdd == null || !synchPartyRoleIdsToAdd.containsKey(partyRoleId)))
									{
										consumerPromotionRole.setState(EntityState.Deleted);
										consumerPromotionRole.persist();
									}
								}
								// Only the local list is cleared; deleted roles have already been
								// persisted.
								consumerPromotionRoles.clear();
							}
							
							if(synchPartyRoleIdsToAdd != null && !synchPartyRoleIdsToAdd.isEmpty())
							{	
								//Add new consumer promotion roles
								for(Integer synchronizationPartyRoleId : synchPartyRoleIdsToAdd.keySet())
								{
									//Check if party role exists
									Integer consumerPromotionRoleId = consumerPromotionRoleRepository.getConsumerPromotionRoleId(
											EntityType.ConsumerPromotion.getValue(), // Entity Id,
											consumerPromotionId, // Entity Element Id,
											consumerPromotionRoleTypeId, //Consumer promotion role type
											synchronizationPartyRoleId); //Existing party role
									
									//Party role does not exist, create new consumer promotion role
									if(consumerPromotionRoleId == null)
									{
										// A role is created only when none exists for this
										// promotion, role type and party role, so a kept role like
										// 11 in the example above is not duplicated.
										ConsumerPromotionRole consumerPromotionRole = new ConsumerPromotionRole();
										consumerPromotionRole.setConsumerPromotionRoleId(0);
										consumerPromotionRole.setEntityId(EntityType.ConsumerPromotion.getValue());
										consumerPromotionRole.setEntityElementId(consumerPromotionId);
										consumerPromotionRole.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinitionId);
										consumerPromotionRole.setPartyRoleId(synchronizationPartyRoleId);
										consumerPromotionRole.persist();
									}
								}
							}
						}
						break;
					}

					case ConsumerPromotionObject:
					{
						while(entitiesIterator.hasNext())
						{
							Entry<Integer, SurveySynchronizationObjectCollection> entryEntities = entitiesIterator.next();
							Integer consumerPromotionObjectCategoryId = entryEntities.getKey();
							SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = entryEntities.getValue();
							Map<Integer, List<SurveySynchronizationObject>> synchProductIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd();
							Map<Integer, List<SurveySynchronizationObject>> synchproductIdsToDelete = surveySynchronizationObjectCollection.getObjectsToRemove();
							
							//Populate custom cluster - add and delete synchronized elements
							EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionObjectCategoryId", consumerPromotionObjectCategoryId);
							// The category's promotion type is overwritten in memory with the
							// promotion's type before it is used for the object lookup and stored
							// on new objects.
							ConsumerPromotionObjectCategory consumerPromotionObjectCategory = (ConsumerPromotionObjectCategory) consumerPromotionObjectCategoryRepository.find(entityIdentity);
							consumerPromotionObjectCategory.setConsumerPromotionTypeId(consumerPromotion.getConsumerPromotionTypeId());
							//find consumer promotion object associated to consumer promotion and category
							List<ConsumerPromotionObject> consumerPromotionObjects = 
									consumerPromotionObjectRepository.findObjectsForPromotionRealizationAndCategory(consumerPromotion, consumerPromotionObjectCategory);
							
							//Delete consumer promotion objects that are removed or no longer among the synchronized values
							if(consumerPromotionObjects != null)
							{
								// Same rule as for roles: objects listed for removal or absent
								// from the add set are deleted; the compared id is the object's
								// element id.
								for(ConsumerPromotionObject consumerPromotionObject : consumerPromotionObjects)
								{
									Integer productId =  consumerPromotionObject.getObjectEntityElementId();
									
									//Delete existing objects to remove - not existing in the new synchronized objects
									if((synchproductIdsToDelete != null && synchproductIdsToDelete.containsKey(productId))
											|| // Or delete not fetched
											(synchProductIdsToAdd == null || !synchProductIdsToAdd.containsKey(productId)))
									{
										consumerPromotionObject.setState(EntityState.Deleted);
										consumerPromotionObject.persist();
									}
								}
								
								consumerPromotionObjects.clear();
							}
							
							if(synchProductIdsToAdd != null && !synchProductIdsToAdd.isEmpty())
							{	
								//Add new consumer promotion objects to the cluster
								
								for(Integer synchronizationProductId : synchProductIdsToAdd.keySet())
								{
									// An element may already be stored as a product object or as
									// an attribute entry object, so both are checked and a new
									// object is written only when neither exists.
									boolean hasProduct = consumerPromotionObjectRepository.existObject( 										
											consumerPromotionObjectCategoryId,
											EntityType.ConsumerPromotion.getValue(), 
											consumerPromotionId,
											EntityType.Product.getValue(),
											synchronizationProductId);
									
									boolean hasAttributeEntry = consumerPromotionObjectRepository.existObject( 										
											consumerPromotionObjectCategoryId,
											EntityType.ConsumerPromotion.getValue(), 
											consumerPromotionId,
											EntityType.AttributeEntry.getValue(),
											synchronizationProductId);
									
									//Object does not exist then save new object.
									if(!hasProduct && !hasAttributeEntry)
									{
										// The category's file entity decides the entity of the saved object.
										Integer saveEntityId = consumerPromotionObjectCategory.getFileEntityId().intValue() == 75 ? EntityType.Product.getValue() : EntityType.AttributeEntry.getValue();
										ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject();
										consumerPromotionObject.setEntityId(EntityType.ConsumerPromotion.getValue());
										consumerPromotionObject.setEntityElementId(consumerPromotionId);
										consumerPromotionObject.setObjectEntityId(saveEntityId);
										consumerPromotionObject.setObjectEntityElementId(synchronizationProductId);
										consumerPromotionObject.setConsumerPromotionObjectCategory(consumerPromotionObjectCategory);
										consumerPromotionObject.persist();
									}
								}
							}
						}
						break;
					}
					
					case ConsumerPromotionActivity:
					{
						while(entitiesIterator.hasNext())
						{
							Entry<Integer, SurveySynchronizationObjectCollection> entryEntities = entitiesIterator.next();
							Integer consumerPromotionActivityCategoryId = entryEntities.getKey();
							SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = entryEntities.getValue();
							Map<Integer, List<SurveySynchronizationObject>>  existingActivityIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd(EntityType.ConsumerPromotionActivity.getValue());
							Map<Integer, List<SurveySynchronizationObject>> existingActivityIdsToDelete = surveySynchronizationObjectCollection.getObjectsToRemove(EntityType.ConsumerPromotionActivity.getValue());
							Map<Integer, List<SurveySynchronizationObject>> availableActivityTypeIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd(EntityType.ConsumerPromotionActivityType.getValue());
							// Existing activities of the promotion in this category come as a
							// sparse array and are walked by index.
							SparseArray<ConsumerPromotionActivity> consumerPromotionActivities = consumerPromotionActivityRepository.findActivitiesForPromotionRealization(consumerPromotion, consumerPromotionActivityCategoryId);
							
							int size = consumerPromotionActivities.size();
							for(int i = 0; i < size;i++)
							{
								// Same deletion rule, with activity ids taken from the add and
								// remove maps filtered to the activity entity.
								ConsumerPromotionActivity consumerPromotionActivity = consumerPromotionActivities.valueAt(i);
								Integer consumerPromotionActivityId = consumerPromotionActivity.getConsumerPromotionActivityId();	
								//Delete existing activities to remove - not existing in the new synchronized activities
								if((existingActivityIdsToDelete != null && existingActivityIdsToDelete.containsKey(consumerPromotionActivityId))
										|| // Or delete not fetched
										(existingActivityIdsToAdd == null || !existingActivityIdsToAdd.containsKey(consumerPromotionActivityId)))
								{
									consumerPromotionActivity.setState(EntityState.Deleted);
									consumerPromotionActivity.persist();
								}
							}
							
							consumerPromotionActivities.clear();
							
							//Add new activities to be synchronized
							if(availableActivityTypeIdsToAdd != null && !availableActivityTypeIdsToAdd.isEmpty())
							{
								// New activities come from the activity-type adds: one activity
								// per synchronization object, each starting on the promotion's
								// start date.
								Iterator<Entry<Integer, List<SurveySynchronizationObject>>> activityTypeIterator = availableActivityTypeIdsToAdd.entrySet().iterator();
								while(activityTypeIterator.hasNext())
								{
									Entry<Integer, List<SurveySynchronizationObject>> activityTypeEntry = activityTypeIterator.next();
									Integer consumerPromotionActivityTypeId = activityTypeEntry.getKey(); 
									
									for(SurveySynchronizationObject surveySynchronizationObject : activityTypeEntry.getValue())
									{
										// The available-type link depends only on the promotion
										// type, category and activity type of this entry.
										Integer consumerPromotionTypeActivityAvailableTypeId = consumerPromotionTypeAvailableActivityTypeRepository.getConsumerPromotionTypeActivityAvailableTypeId(
												consumerPromotion.getConsumerPromotionTypeId(), 
												consumerPromotionActivityCategoryId, 
												consumerPromotionActivityTypeId);
										
										ConsumerPromotionActivity consumerPromotionActivity = new ConsumerPromotionActivity(
												null,
                                                consumerPromotion, 
                                                consumerPromotionActivityTypeId,
                                                null,
                                                consumerPromotion.getDateStart(),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                consumerPromotionTypeActivityAvailableTypeId,
                                                consumerPromotionActivityCategoryId, 
                                                null,
                                                null);
										
										// Marked New so persist inserts it rather than updating.
										consumerPromotionActivity.setState(EntityState.New);
										consumerPromotionActivity.persist();
										//Set new activity id for future attaching attributes
										surveySynchronizationObject.setObjectId(consumerPromotionActivity.getConsumerPromotionActivityId());	
									}
								}
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes survey answers back one source at a time. Party roles get fields, attributes and
	 * identifiers; products and catalog entries get KPI values; any other entity goes through
	 * modifyOtherEntities. Each inner map is keyed by a pair of feature kind and feature id,
	 * holding the survey value or section entry.
	 */
	public void saveSynchronizedValues(Map<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> synchronizationSources) throws Exception
	{
		for(Entry<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> entry : synchronizationSources.entrySet())
		{
			SurveySynchronizationSource key = entry.getKey();
			Map<Pair<Integer, Integer>, Object> features = entry.getValue();
			if (key.getEntityId().intValue() == EntityType.PartyRole.getValue())
			{				
				Integer entityElementId = key.getEntityElementId();			
				modifyPartyRoleFeatures(entityElementId, features);
			}
			else if (key.getEntityId().intValue() == EntityType.Product.getValue())
			{	
				
				Integer entityElementId = key.getEntityElementId();
				modifyKPIValuesCollection(entityElementId, features);
			}
			else if (key.getEntityId().intValue() == EntityType.ProductCatalogEntry.getValue())
			{
				Integer entityElementId = key.getEntityElementId();
				modifyKPIValuesCollectionForProductCatalogEntryId(entityElementId, features);
			}
			else 
			{
				modifyOtherEntities(key, features);
			}
		}
	}

	/**
	 * Writes only TotalTimeSpent in its own transaction and marks the survey Unchanged before the
	 * commit; on failure it rolls back and rethrows.
	 */
	public void updateTotalTimeSpent(Survey survey)
		throws
			Exception
	{
		try
		{
			_connector.beginTransaction();
			
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
			DbParameterSingleValue surveyIdParam = createParameter("@SurveyId", DbType.Integer, survey.getId());
			parameterList.add(surveyIdParam);
			
			DbParameterSingleValue totalTimeSpentParam = createParameter("@TotalTimeSpent", DbType.Integer, survey.getTotalTimeSpent());
			parameterList.add(totalTimeSpentParam);

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate("update dbo_Survey set TotalTimeSpent = @TotalTimeSpent where SurveyId = @SurveyId");
			query.setParameterList(parameterList);
	
			_connector.executeNonQuery(query);
			survey.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * Recalculates targets for the signed-in user and the given client after a synchronized entity
	 * changed; a null element id skips the recalculation.
	 */
	private void calculateTargetAfterSynchronization(int entityId, Integer entityElementId, Integer clientPartyRoleId) throws Exception
	{
		if(entityElementId != null)
		{
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();	
			TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, null);
		}
	}
	
	/**
	 * Runs only for done surveys flagged for target calculation, and clears the flag first so a
	 * second modify of the same object does not recalculate again. Communication targets are
	 * recalculated only when the survey belongs to a communication; user and client targets always
	 * are.
	 */
	private void calculateTargets(Survey survey)
		throws
			Exception
	{
		if (survey.hasCalculateTargets() && survey.isDoneSurvey())
		{
			survey.setCalculateTragets(false);
			
			Integer entityId = survey.getEntity().getId();
			Integer entityElementId = survey.getId();
			Integer communicationId = survey.getCommunicationId();
			
			if(communicationId != null)
			{
				TargetCalculationManager.getInstance().recalculateTargetsForCommunicationElement(communicationId, entityId, entityElementId, survey.getCommunication());
			}
			
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			Integer clientPartyRoleId = survey.getClientPartyRoleId();

			TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, survey.getCommunication());
		}
	}
	
	/**
	 * Decides whether a promotion field may be written back. Types with any initialization method
	 * other than 4 accept every field; method 4 accepts only fields 1320 and 1323. Example: method
	 * 4 with field 1321 gives false, method 2 with field 1321 gives true.
	 */
	private boolean checkConditionForConsumerPromotion(Integer featureEntityElementId, Integer consumerPromotionInitializationMethod)
	{
		return 
			(
				(
					consumerPromotionInitializationMethod.intValue() == 4 
					&& featureEntityElementId.equals(1323)
				)
				|| featureEntityElementId.equals(1320)
				|| consumerPromotionInitializationMethod.intValue() != 4
			);
	}
	
	/**
	 * Same rule for activity fields, where method 4 accepts only field 1360; the method is read
	 * through the activity cache.
	 */
	private boolean checkConditionForConsumerPromotionActivity(Integer entityElementId, Integer featureEntityElementId)
			throws
				Exception
	{
		Integer consumerPromotionInitializationMethod = getConsumerPromotionInitializationMethodWithConsumerPromotionActivity(entityElementId);
		return (consumerPromotionInitializationMethod.intValue() == 4 
				&& featureEntityElementId.equals(1360))
					|| consumerPromotionInitializationMethod.intValue() != 4;
	}
	
	
	/**
	 * Builds a Survey from the current reader row with the ordinals from createIndexTable, mapping
	 * database nulls to Java nulls for each optional column. The entity starts Unchanged, and
	 * afterCreation runs unless skipAfterCreation is 1.
	 */
	private Survey createEntityWithData(IDataReader reader, int[] idx, Integer skipAfterCreation)
			throws
				Exception
	{
		// Id, definition, status, creator and create date are read without null checks, so every
		// row must carry them.
		int id = reader.getInt32(idx[0]);
		int surveyDefinitionId = reader.getInt32(idx[1]);
		int statusId = reader.getInt32(idx[2]);
		int creatorPartyRoleId = reader.getInt32(idx[3]);
		
		Integer clientPartyRoleId;
		if (reader.isDBNull(idx[4]) == true)
		{
			clientPartyRoleId = null;
		}
		else
		{
			clientPartyRoleId = reader.getInt32(idx[4]);
		}
		
		String remarks;
		if (reader.isDBNull(idx[5]) == true)
		{
			remarks = null;
		}
		else
		{
			remarks = reader.getString(idx[5]);
		}

		Date createDate = reader.getDateTime(idx[6]);

		Integer communicationId;
		if (reader.isDBNull(idx[7]) == true)
		{
			communicationId = null;
		}
		else
		{
			communicationId = reader.getInt32(idx[7]);
		}
		
		Integer linkedEntityId;
		if (reader.isDBNull(idx[8]) == true)
		{
			linkedEntityId = null;
		}
		else
		{
			linkedEntityId = reader.getInt32(idx[8]);
		}
		
		Integer linkedEntityElementId;
		if (reader.isDBNull(idx[9]) == true)
		{
			linkedEntityElementId = null;
		}
		else
		{
			linkedEntityElementId = reader.getInt32(idx[9]);
		}
		
		Date systemCreateDate;
		if (reader.isDBNull(idx[10]) == true)
		{
			systemCreateDate = null;
		}
		else
		{
			systemCreateDate = reader.getDateTime(idx[10]);
		}
		
		Integer totalTimeSpent;
		if (reader.isDBNull(idx[11]) == true)
		{
			totalTimeSpent = null;
		}
		else
		{
			totalTimeSpent = reader.getInt32(idx[11]);
		}
		
		Integer concernsEntityId;
		if (reader.isDBNull(idx[12]) == true)
		{
			concernsEntityId = null;
		}
		else
		{
			concernsEntityId = reader.getInt32(idx[12]);
		}
		
		Integer concernsEntityElementId;
		if (reader.isDBNull(idx[13]) == true)
		{
			concernsEntityElementId = null;
		}
		else
		{
			concernsEntityElementId = reader.getInt32(idx[13]);
		}
		
		Integer auditedSurveyId;
		if (reader.isDBNull(idx[14]) == true)
		{
			auditedSurveyId = null;
		}
		else
		{
			auditedSurveyId = reader.getInt32(idx[14]);
		}
		
		// Concerns ids and the audited survey id are not constructor arguments, so they are set
		// after construction.
		Survey entity = new Survey(id, surveyDefinitionId, statusId, creatorPartyRoleId, clientPartyRoleId, remarks, createDate, communicationId, linkedEntityId, linkedEntityElementId, systemCreateDate, totalTimeSpent);
		entity.setConcernsEntityId(concernsEntityId);
		entity.setConcernsEntityElementId(concernsEntityElementId);
		entity.setAuditedSurveyId(auditedSurveyId);
		
		// The state is set before afterCreation runs, so that method starts from an Unchanged
		// entity.
		entity.setState(EntityState.Unchanged);
		
		if ((skipAfterCreation == null) || (skipAfterCreation.intValue() != 1))
		{
			entity.afterCreation();
		}
		
		return entity;
	}
	
	/**
	 * The position in this array is the index createEntityWithData reads, so a new column must be
	 * appended at the end, or every index there shifted with it.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
			{
				reader.getOrdinal("SurveyId"),
				reader.getOrdinal("SurveyDefinitionId"),
				reader.getOrdinal("StatusId"),
				reader.getOrdinal("CreatorPartyRoleId"),
				reader.getOrdinal("ClientPartyRoleId"),
				reader.getOrdinal("Remarks"),
				reader.getOrdinal("CreateDate"),
				reader.getOrdinal("CommunicationId"),
				reader.getOrdinal("LinkedEntityId"),
				reader.getOrdinal("LinkedEntityElementId"),
				reader.getOrdinal("SystemCreateDate"),
				reader.getOrdinal("TotalTimeSpent"),
				reader.getOrdinal("ConcernsEntityId"),
				reader.getOrdinal("ConcernsEntityElementId"),
				reader.getOrdinal("AuditedSurveyId"),
				reader.getOrdinal("IsEffective")
			};
		
		return result;
	}
	
	/**
	 * Builds the sixteen parameters shared by insert and update. The id is passed separately
	 * because an insert uses a fresh id not yet stored on the survey.
	 */
	private List<DbParameter> createParams(Survey item, Integer id)
			throws
				Exception
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifierParam = createParameter("@SurveyId", DbType.Integer, id);
		parameterList.add(identifierParam);
		
		DbParameterSingleValue SurveyDefinitionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, item.getDefinitionId());
		parameterList.add(SurveyDefinitionIdParam);
		
		DbParameterSingleValue statusIdParam = createParameter("@StatusId", DbType.Integer, item.getStatusId());
		parameterList.add(statusIdParam);
		
		DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer, item.getCreatorPartyRoleId());
		parameterList.add(creatorPartyRoleIdParam);
		
		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, item.getClientPartyRoleId());
		parameterList.add(clientPartyRoleIdParam);
		
		DbParameterSingleValue remarksParam = createParameter("@Remarks", DbType.Text, item.getRemarks());
		parameterList.add(remarksParam);
		
		Integer communicationId = item.getCommunicationId();
		DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
		parameterList.add(communicationIdParam);
		
		DbParameterSingleValue linkedEntityIdParam = createParameter("@LinkedEntityId", DbType.Integer, item.getLinkedEntityId());
		parameterList.add(linkedEntityIdParam);
		
		DbParameterSingleValue linkedEntityElementIdParam = createParameter("@LinkedEntityElementId", DbType.Integer, item.getLinkedEntityElementId());
		parameterList.add(linkedEntityElementIdParam);
		
		// CreateDate is written from findCreationDate, not from the plain create date getter.
		Date factCreationDate = item.findCreationDate();		
		DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime, factCreationDate);
		parameterList.add(createDateParam);
		
		Date systemCreateDate = item.getSystemCreateDate();
		DbParameterSingleValue systemCreateDateParam = createParameter("@SystemCreateDate", DbType.DateTime, systemCreateDate);
		parameterList.add(systemCreateDateParam);
		
		DbParameterSingleValue totalTimeSpentParam = createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
		parameterList.add(totalTimeSpentParam);
		
		DbParameterSingleValue concernsEntityIdParam = createParameter("@ConcernsEntityId", DbType.Integer, item.getConcernsEntityId());
		parameterList.add(concernsEntityIdParam);
		
		DbParameterSingleValue concernsEntityElementIdParam = createParameter("@ConcernsEntityElementId", DbType.Integer, item.getConcernsEntityElementId());
		parameterList.add(concernsEntityElementIdParam);
		
		DbParameterSingleValue auditedSurveyIdParam = createParameter("@AuditedSurveyId", DbType.Integer, item.getAuditedSurveyId());
		parameterList.add(auditedSurveyIdParam);
		
		DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Integer, item.getIsEffective());
		parameterList.add(isEffectiveParam);
		
		return parameterList;
	}
	
	
	/**
	 * Deletes the survey row, then calls the base deleteEntity for the same survey; returns null,
	 * which modify passes on to its caller.
	 */
	private Survey deleteEntity(Survey item)
		throws
			Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = createParameter("@SurveyId", DbType.Integer, item.getId());
		parameterList.add(identifier);
		
		query.setQueryTemplate("delete from \tdbo_Survey where \tSurveyId = @SurveyId");
		query.setParameterList(parameterList);

		_connector.executeNonQuery(query);
		
		super.deleteEntity(item);
		
		return null;
	}
	
	/**
	 * Linear scan returning the first row whose column named by columnMapping equals the given id,
	 * or null. Used for both activities and activity definitions with different columns.
	 */
	private DataRow findRowForConsumerPromotionActivity(DataRowCollection rows, Integer consumerPromotionActivityId, String columnMapping)
	{
		DataRow result = null;

		Iterator<DataRow> iterator = rows.fullIterator();
		int columnIndex = rows.getColumnIndex(columnMapping);
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(columnIndex);
			if (id != null && id.equals(consumerPromotionActivityId))
			{
				result = dataRow;
			}
		}

		return result;
	}
	
	/**
	 * Linear scan on ConsumerPromotionObjectId; rows with a null id never match.
	 */
	private DataRow findRowForConsumerPromotionObject(DataRowCollection rows, Integer consumerPromotionObjectId)
	{
		DataRow result = null;
		
		Iterator<DataRow> iterator = rows.fullIterator();
		int consumerPromotionObjectIdColumnIndex = rows.getColumnIndex("ConsumerPromotionObjectId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer rowEntityElementId = dataRow.getValueAsInt(consumerPromotionObjectIdColumnIndex);
			if (rowEntityElementId != null && rowEntityElementId.equals(consumerPromotionObjectId))
			{
				result = dataRow;
			}
		}
		
		return result;
	}
	
	/**
	 * Linear scan on the named id column; the first matching row wins and null ids never match.
	 */
	private DataRow findRowForIdAndMapping(DataRowCollection rows, Integer consumerPromotionId, String columnMapping)
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int columnIndex = rows.getColumnIndex(columnMapping);
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(columnIndex);
			if (id != null && id.equals(consumerPromotionId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * Linear scan on PartyRoleId returning the first matching row or null.
	 */
	private DataRow findRowForPartyRole(DataRowCollection rows, Integer partyRoleId)
	{
		DataRow result = null;
		
		Iterator<DataRow> iterator = rows.fullIterator();
		int partyRoleIdColumnIndex = rows.getColumnIndex("PartyRoleId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(partyRoleIdColumnIndex);
			if (id != null && id.equals(partyRoleId))
			{
				result = dataRow;
			}
		}

		return result;
	}
	
	/**
	 * Linear scan on ProductInstanceId returning the first matching row or null.
	 */
	private DataRow findRowForProductInstance(DataRowCollection rows, Integer productInstanceId)
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int productInstanceIdColumnIndex = rows.getColumnIndex("ProductInstanceId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(productInstanceIdColumnIndex);
			if (id != null && id.equals(productInstanceId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * Needs both template id and client id to match. User-target rows carry a null
	 * ClientPartyRoleId and plain template sources a null details id, so matching those two rests
	 * on how Binding.objectsEqual treats two nulls.
	 */
	private DataRow findRowForTarget(DataRowCollection rows, Integer targetTemplateId, Integer customerPartyRoleId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int targetTemplateIdColumnIndex = rows.getColumnIndex("TargetTemplateId");
		int customerPartyRoleIdColumnIndex = rows.getColumnIndex("ClientPartyRoleId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(targetTemplateIdColumnIndex);
			Integer rowCustomerPartyRoleId = dataRow.getValueAsInt(customerPartyRoleIdColumnIndex);
			if (id != null && id.equals(targetTemplateId) && Binding.objectsEqual(rowCustomerPartyRoleId, customerPartyRoleId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * Calls equals on the arguments, so null row values simply fail to match, while the arguments
	 * themselves must be non-null. Example: scope type 3, entity 82 and element 15 match only a
	 * row carrying all three.
	 */
	private DataRow findRowWithKPIValueForProduct(DataRowCollection rows, Integer productScopeTypeId, Integer entityId, Integer entityElementId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int productScopeTypeIdColumnIndex = rows.getColumnIndex("ProductScopeTypeId");
		int entityIdColumnIndex = rows.getColumnIndex("EntityId");
		int entityElementIdColumnIndex = rows.getColumnIndex("EntityElementId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(productScopeTypeIdColumnIndex);
			Integer rowEntityId = dataRow.getValueAsInt(entityIdColumnIndex);
			Integer rowEntityElementId = dataRow.getValueAsInt(entityElementIdColumnIndex);
			if (productScopeTypeId.equals(id)
					&& entityId.equals(rowEntityId)
					&& entityElementId.equals(rowEntityElementId))
			{
				result = dataRow;
			}
		}
		
		return result;
	}
	
	/**
	 * The definition id must be non-null to match; the first row matching product and definition
	 * wins, which with the query's ordering is the newest fact.
	 */
	private DataRow findRowWithProduct(DataRowCollection rows, Integer productId, Integer definitionId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int productIdColumnIndex = rows.getColumnIndex("ProductId");
		int distributionHistoryFactDefinitionIdColumnIndex = rows.getColumnIndex("DistributionHistoryFactDefinitionId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(productIdColumnIndex);
			Integer typeId = dataRow.getValueAsInt(distributionHistoryFactDefinitionIdColumnIndex);
			if (id != null && definitionId != null && id.equals(productId) && definitionId.equals(typeId))
			{
				result = dataRow;
			}
		}
		
		return result;
	}
	
	/**
	 * Both party role and identifier type must match; rows with either value null are skipped.
	 */
	private DataRow findRowWithRegisteredIdentifierForPartyRole(DataRowCollection rows, Integer registeredIdentifierTypeId, Integer partyRoleId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		
		Iterator<DataRow> iterator = rows.fullIterator();
		int partyRoleIdColumnIndex = rows.getColumnIndex("PartyRoleId");
		int registeredIdentifierTypeIdColumnIndex = rows.getColumnIndex("RegisteredIdentifierTypeId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(partyRoleIdColumnIndex);
			Integer typeId = dataRow.getValueAsInt(registeredIdentifierTypeIdColumnIndex);
			if (id != null && typeId != null
					&& id.equals(partyRoleId) 
					&& typeId.equals(registeredIdentifierTypeId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * Returns a cached promotion or loads and caches it; a promotion not found returns null and is
	 * looked up again next time.
	 */
	private ConsumerPromotion getConsumerPromotion(Integer consumerPromotionId)
			throws
				Exception
	{
		ConsumerPromotion consumerPromotion;
		if (_consumerPromotionIdAndConsumerPromotion.containsKey(consumerPromotionId) == false)
		{
			consumerPromotion = ConsumerPromotion.find(consumerPromotionId);
			
			if(consumerPromotion != null)
			{
				_consumerPromotionIdAndConsumerPromotion.put(consumerPromotionId, consumerPromotion);
			}
		}
		else
		{
			consumerPromotion = (ConsumerPromotion) _consumerPromotionIdAndConsumerPromotion.get(consumerPromotionId);
		}
		
		return consumerPromotion;
	}
	
	/**
	 * Repositories come from the shared factory by entity type and are cast to the concrete type;
	 * the other repository getters below follow the same pattern.
	 */
	private ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository()
			throws
				Exception
	{
		return (ConsumerPromotionActivityRepository) RepositoryFactory
				.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
	}
	
	/**
	 * Resolves the initialization method through activity, promotion and promotion type, caching
	 * by activity id; returns null when the activity or its promotion is missing.
	 */
	private Integer getConsumerPromotionInitializationMethodWithConsumerPromotionActivity(Integer consumerPromotionActivityId)
			throws
				Exception
	{
		Integer consumerPromotionInitializationMethod = null;
		
		if (_consumerPromotionActivityIdAndType.containsKey(consumerPromotionActivityId) == false)
		{
			ConsumerPromotionActivity consumerPromotionActivity = ConsumerPromotionActivity.find(consumerPromotionActivityId);
			if(consumerPromotionActivity != null)
			{
				Integer consumerPromotionId = consumerPromotionActivity.getConsumerPromotionId();
				
				ConsumerPromotion cp = getConsumerPromotion(consumerPromotionId);
				if(cp != null)
				{
					consumerPromotionInitializationMethod = cp.getConsumerPromotionType().getInitializationMethod();
					_consumerPromotionActivityIdAndType.put(consumerPromotionActivityId, consumerPromotionInitializationMethod);
				}
			}
		}
		else
		{
			consumerPromotionInitializationMethod = _consumerPromotionActivityIdAndType.get(consumerPromotionActivityId);
		}
		
		return consumerPromotionInitializationMethod;
	}

//#endregion

//#region Properties

	private ConsumerPromotionObjectCategoryRepository getConsumerPromotionObjectCategoryRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionObjectCategoryRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionObjectCategory.getValue());
	}
	
	private ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionObjectRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionObject.getValue());
	}
	
	private ConsumerPromotionRoleDefinitionRepository getConsumerPromotionRoleDefinitionRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionRoleDefinitionRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionRoleDefinition.getValue());
	}
	
	private ConsumerPromotionRoleRepository getConsumerPromotionRoleRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionRoleRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
	}
	
	private ConsumerPromotionTypeAvailableActivityTypeRepository getConsumerPromotionTypeAvailableActivityTypeRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionTypeAvailableActivityTypeRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionTypeAvailableActivityType.getValue());
	}
	/**
	 * Example: with photoNumber 2 and fileType ".jpg" the name is FilenamePattern followed by "
	 * 2.jpg".
	 */
	private String getFileName(Integer photoNumber, String fileType)
	{
		StringBuilder builder = new StringBuilder(FilenamePattern);
		
		builder.append(" ");
		builder.append(photoNumber);
		builder.append(fileType);

		String result = builder.toString();			
		return  result;
	}
	
	//#endregion
	
	private Integer getLastSurveyId(Survey survey, boolean upToSurveyId)
			throws LibraryException
	{
			// Looks up the newest earlier survey of the same definition, client and linked element
			// whose status has marker definition 5, created before this survey's create date.
			// Returns null without querying when the default-values mode is 1 and upToSurveyId is
			// false.
			Integer result = null;
			Integer surveyDefintionId = survey.getDefinitionId();
			int defaultValuesModeId = survey.getSurveyDefinition().getDefaultValuesModeId();
			
			// Mode 1 disables the normal lookup; only the upToSurveyId form still queries then.
			if ( defaultValuesModeId != 1 || upToSurveyId == true )
			{
				Integer defaultValuesUserModeId = survey.getSurveyDefinition().getDefaultValuesUserModeId();
				Integer userId = null;
					
				// The creator filter applies only when the default-values mode is not 1 and the
				// user mode is neither 2 nor 3; otherwise @UserId stays null and any creator
				// matches. Example: mode 2 with user mode null uses the survey's creator; mode 1
				// with upToSurveyId matches any creator.
				if ( (!upToSurveyId || defaultValuesModeId != 1) && 
						(defaultValuesUserModeId == null || 
						(defaultValuesUserModeId != 2 && defaultValuesUserModeId != 3)) )
					userId = survey.getCreatorPartyRoleId();
				
				Integer withoutAudit = null;
				
				// User mode 3 also excludes surveys that audit another survey.
				if ( defaultValuesUserModeId != null && defaultValuesUserModeId == 3 )
					withoutAudit = 1;
					
				
				Integer clientPartyRoleId = survey.getClientPartyRoleId();
				Integer linkedEntityId = survey.getLinkedEntityId();
				Integer linkedEntityElementId = survey.getLinkedEntityElementId();
				DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				List<DbParameter> parameterList = new ArrayList<DbParameter>();
				DbParameterSingleValue surveyDefintionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, surveyDefintionId);
				parameterList.add(surveyDefintionIdParam);
				DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
				parameterList.add(userIdParam);
				DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
				parameterList.add(clientPartyRoleIdParam);
				DbParameterSingleValue linkedEntityIdParam = createParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
				parameterList.add(linkedEntityIdParam);
				DbParameterSingleValue linkedEntityElementIdParam = createParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
				parameterList.add(linkedEntityElementIdParam);
				DbParameterSingleValue withoutAuditParam = createParameter("@WithoutAudit", DbType.Integer,withoutAudit);
				parameterList.add(withoutAuditParam);
				Date date = survey.getCreateDate();
				DbParameterSingleValue dateParameter = createParameter("@Date", DbType.DateTime, date);
				parameterList.add(dateParameter);

				
				
				// Mode 3 adds the definition's schedule window active on the survey date; other
				// modes use the plain query.
				if ( defaultValuesModeId == 3 )
				{
					query.setQueryTemplate("SELECT SurveyId FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
							"JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 166 and ads.ActionDefinitionId = SurveyDefinitionId AND datetime(@Date) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @Date)) " +
							"WHERE SurveyDefinitionId = @SurveyDefinitionId AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) " +
							"AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) " +
							"AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) AND (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n" +
							"AND datetime(CreateDate) BETWEEN datetime(ads.DateStart) AND datetime(IFNULL(ads.DateEnd, @Date)) AND sur.CreateDate<@Date\n" + 
							"ORDER BY CreateDate DESC LIMIT 2");
					
				}
				else
				{
					query.setQueryTemplate("SELECT SurveyId FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
							"WHERE SurveyDefinitionId = @SurveyDefinitionId AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) " +
							"AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) " +
							"AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) AND (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n" +
							"AND sur.CreateDate<@Date\n" + 
							"ORDER BY CreateDate DESC LIMIT 2");					
				}
				
				query.setParameterList(parameterList);			
				
				// The query orders newest first; the scalar is taken as the id, and a null scalar
				// leaves the result null.
				Object id = _connector.executeScalar(query);
				
				if ( id != null )
					result = (Integer)id;				
			}

		return result;
	}
	
	/**
	 * Promotions, activities and roles are loaded through their own finders; any other entity
	 * through EntityElementFinder by its entity type.
	 */
	private EntityElement getNewEntityFromKey(SurveySynchronizationSource key)
	throws Exception
	{
		return isConsumerPromotion(key) ?
				ConsumerPromotion.find(key.getEntityElementId())
				: isConsumerPromotionActivity(key) ?
						ConsumerPromotionActivity.find(key.getEntityElementId())
				: isConsumerPromotionRole(key) ?
						ConsumerPromotionRole.find(key.getEntityElementId())
				: EntityElementFinder
						.find(	key.getEntityElementId(),
								EntityType.getType(key.getEntityId()).getEntity(),
								null);
	}

	/**
	 * Refresh entry keyed by Id, queued with RefreshManager after a synchronized promotion has
	 * been persisted.
	 */
	private RefreshElement getRefreshElementForConsumerPromotion(Integer consumerPromotionId) {
		RefreshElement element = new RefreshElement();
		
		element.setEntityId( EntityType.ConsumerPromotion.getValue() );
		element.setEntityKey( consumerPromotionId );
		element.setEntityKeyMapping("Id");
		
		Map<String,Integer> changes = new HashMap<String,Integer>();
		changes.put("Id", consumerPromotionId );
		element.setChanges(changes);
		
		return element;
	}
	
	/**
	 * Refresh entry keyed by Id, queued with RefreshManager after a synchronized party role has
	 * been persisted.
	 */
	private RefreshElement getRefreshElementForPartyRole(Integer partyRoleId) {
		RefreshElement element = new RefreshElement();
		
		element.setEntityId( EntityType.PartyRole.getValue() );
		element.setEntityKey( partyRoleId );
		element.setEntityKeyMapping("Id");
		
		Map<String,Integer> changes = new HashMap<String,Integer>();
		changes.put("Id", partyRoleId );
		element.setChanges(changes);
		
		return element;
	}
	
	/**
	 * Inserts the row under the given id in its own begin and commit, then saves signatures,
	 * addresses, the execution record and GPS data. An exception from any step rolls back and is
	 * rethrown.
	 */
	private Survey insertEntity(Survey item, int id)
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate("insert into "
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
					+ "	)");

			List<DbParameter> parameterList = this.createParams(item, id);

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			// The id is stored on the survey only after the insert statement succeeded.
			item.setId(id);
			
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			// These steps run after the inner commit; an exception from them still reaches the
			// rollback below.
			this.modifySignatureCollections(item, id);
			
			this.modifyAddressCollections(item);
			
			insertSurveyExecution(item);
			
			// GPS data is flushed only when the survey carries GPS support.
			GpsSupport gpsSupport = item.getGpsSupport();
			
			if ( gpsSupport != null )
			{
				gpsSupport.flush();
			}			
						
			return item;
		}
		catch ( Exception ex )
		{
			_connector.rollbackTransaction();

			throw ex;
		}
	}	
	
	/**
	 * Only surveys run from a communication task record an execution.
	 */
	private void insertSurveyExecution(Survey item)
	throws Exception
	{
		if ( item.getCommunicationTaskId() != null )
			insertExecution(item);		
	}
	
	/**
	 * Compares the source's entity id with the promotion entity type; the two checks below do the
	 * same for activities and roles.
	 */
	private boolean isConsumerPromotion(SurveySynchronizationSource key) {
		return key
				.getEntityId() == EntityType.ConsumerPromotion
				.getValue();
	}
	
	private boolean isConsumerPromotionActivity(SurveySynchronizationSource key) {
		return key
				.getEntityId() == EntityType.ConsumerPromotionActivity
				.getValue();
	}
	
	private boolean isConsumerPromotionRole(SurveySynchronizationSource key) {
		return key
				.getEntityId() == EntityType.ConsumerPromotionRole
				.getValue();
	}
	
	/**
	 * Address collections are optional; a null list skips the save.
	 */
	private void modifyAddressCollections( Survey document )
	throws Exception
	{
		List<AddressCollection> addressCollections	= document.getAddressCollections();
			
		if ( addressCollections != null )
			_addressCollectionRepository.modifyCollections(addressCollections);
	}

	/**
	 * Copies survey entry values into matching attribute values. Attribute ids missing from
	 * allAttributes are skipped. Each value is converted by attribute type, and unless isPartyRole
	 * is set the whole attribute map is saved once at the end.
	 */
	private void modifyAttribiutes( Map<Integer, SurveySectionEntry> attributesToModify, Map <Integer, AttributeValue> allAttributes, boolean isPartyRole )
	throws Exception
	{
			Set<Integer> modifiedAttrsIds = attributesToModify.keySet();
			Iterator<Integer> iterator = modifiedAttrsIds.iterator();
			AttributeValueRepository attributeValueRepository = getAttributeValueRepository();
			
			while ( iterator.hasNext() )
			{
				Integer attributeId = iterator.next();
				AttributeValue attributeValue = allAttributes.get(attributeId);
				
				if ( attributeValue != null )
				{
					AttributeValueType attributeValueType = attributeValue.getAttributeType();
					SurveySectionEntry surveySectionEntry = attributesToModify.get(attributeId);
					List<Integer> listValues = null;
					Object o = null;
					List<SurveySectionEntryBinaryValue> binaryValues = null; 
					
					// List-type attributes read the entry's element list, photo types its binary
					// values, all others its plain value.
					if (attributeValueType == AttributeValueType.OneOfMany || attributeValueType == AttributeValueType.ManyOfMany)
						listValues = surveySectionEntry.getEntityElementList();
					else if (attributeValueType == AttributeValueType.Photo || attributeValueType == AttributeValueType.PhotoCollection)
						binaryValues = surveySectionEntry.getSurveySectionEntryBinaryValue();
					else
						o = surveySectionEntry.getValue(); 
					
					switch ( attributeValueType )
					{
						case Text:
							AttributeTextValue textValue = (AttributeTextValue)attributeValue;
							textValue.setValue((String)o);
							break;
						case Integer:
							AttributeIntegerValue intValue = (AttributeIntegerValue)attributeValue;
							// Numeric values arrive as BigDecimal: Integer attributes truncate, so
							// 3.7 becomes 3, and Boolean attributes are true only for a value
							// equal to 1, so 1.00 gives true and 2 gives false.
							intValue.setValue(o==null?null:((BigDecimal)o).intValue());
							break;
						case Decimal:
							AttributeDecimalValue decimalValue = (AttributeDecimalValue)attributeValue;
							decimalValue.setValue(o==null?null:(BigDecimal)o);
							break;
						case Boolean:
							AttributeBooleanValue booleanValue = (AttributeBooleanValue)attributeValue;
							booleanValue.setValue(o==null?null:(((BigDecimal)o).compareTo(BigDecimal.ONE)==0));
							break;
						case OneOfMany:
							AttributeOneOfManyValue oneOfManyValue = (AttributeOneOfManyValue)attributeValue;
							// OneOfMany keeps only the first listed element; an empty or missing
							// list clears the value.
							oneOfManyValue.setValue( listValues != null && !listValues.isEmpty() ? listValues.get(0) : null );
							break;
						case ManyOfMany:
							AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue)attributeValue;
							manyOfManyValue.setValue(listValues);				
							break;
						case DateTime:
							AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue)attributeValue;
							dateTimeValue.setValue((Date)o);
							break;
						case Photo:
							AttributePhotoValue attributePhotoValue = (AttributePhotoValue)attributeValue;
							// A single photo takes only the first binary value and is named with
							// number 0.
							SurveySectionEntryBinaryValue binaryValue = binaryValues.get(0);
							PhotoFile photoFile = new PhotoFile(binaryValue.getPath(),binaryValue.getThumbnail(),binaryValue.getName(),binaryValue.getSize(),binaryValue.getFileType(),new Date(),binaryValue.getCreateDate());
							String name = getFileName(0, photoFile.getFileType());
							attributePhotoValue.createNewBinaryFile(photoFile,name, photoFile.getFileName(), 0);
							attributePhotoValue.setDoCopy(true);
							break;
						case PhotoCollection:	
							AttributePhotoCollectionValue attributePhotoCollectionValue = (AttributePhotoCollectionValue)attributeValue;
							
							// Collection photos are numbered by position, so names run 0, 1, 2 and
							// so on.
							for (int i=0;i<binaryValues.size();i++)
							{
								SurveySectionEntryBinaryValue entryBinaryValue = binaryValues.get(i);
								PhotoFile file = new PhotoFile(entryBinaryValue.getPath(),entryBinaryValue.getThumbnail(), entryBinaryValue.getName(),entryBinaryValue.getSize(), entryBinaryValue.getFileType(),new Date(),entryBinaryValue.getCreateDate());
								String fileName = getFileName(i, file.getFileType());
								attributePhotoCollectionValue.createNewBinaryFile(file,fileName, file.getFileName(), i);
							}
							attributePhotoCollectionValue.setDoCopy(true);
							break;
						case ShortDate:
							AttributeShortDateValue shortDateValue = (AttributeShortDateValue)attributeValue;
							shortDateValue.setValue((Date)o);
							break;
						case Time:
							AttributeTimeValue timeValue = (AttributeTimeValue)attributeValue;
							timeValue.setValue((Date)o);
							break;
					}
				}
			}
			
			// Party role attributes are not saved here; modifyPartyRoleFeatures persists the party
			// role afterwards.
			if (!isPartyRole)
				attributeValueRepository.modifyAttributeList( allAttributes );

	}
	
	/**
	 * Applies entry values to a party role's attributes without saving them; a null party role is
	 * ignored.
	 */
	private void modifyAttributesOfPartyRole (Map<Integer, SurveySectionEntry> attributesToModify, PartyRole partyRole)
	throws Exception
	{
		if (partyRole != null)
		{
			Map <Integer, AttributeValue>  allAttributes = partyRole.getAllAttributes();
			modifyAttribiutes( attributesToModify, allAttributes, true );
		}
	}

    /**
     * Applies entry values to a synchronized entity's attributes and saves the attribute map; a
     * null entity is ignored.
     */
    @SuppressLint("UseSparseArrays")
  private void modifyAttributesOfSynchronizedEntity(
      Map<Integer, SurveySectionEntry> attributesToModify, AttributeSupportBaseEntityElement entity)
      throws Exception {
    if (entity != null) {
      Map<Integer, AttributeValue> allAttributes = entity.getAllAttributes();
      modifyAttribiutes(attributesToModify, allAttributes, false);
    }
  }

  /**
   * Hands each field id and value to the entity's modifyField; nothing happens for a null entity.
   */
  private void modifyFieldsOfSynchronizedEntity(Map<Integer, Object> modifiedFields, TouchEntityElement entity)
      throws Exception {
    Set<Map.Entry<Integer, Object>> modifiedFieldsIds = modifiedFields.entrySet();
    Iterator<Map.Entry<Integer, Object>> modifiedFieldIterator = modifiedFieldsIds.iterator();
    while (modifiedFieldIterator.hasNext()) {
      Map.Entry<Integer, Object> entry = modifiedFieldIterator.next();
      if (entity != null) {
        entity.modifyField(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Writes a KPI value for one product per product scope type key. Only keys of the product scope
   * type kind are handled. The client and communication come from the entry's survey.
   */
  private void modifyKPIValuesCollection(Integer productId,
                                         Map<Pair<Integer, Integer>, Object> featuresList) throws Exception {
    ProductScopeLineRepository productScopeLineRepository = (ProductScopeLineRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.ProductScopeLine.getValue());
    ProductScopeObjectRepository productScopeObjectRepository = (ProductScopeObjectRepository) RepositoryFactory
        .getInstance().getEntityRepository(EntityType.ProductScopeObject.getValue());
    ProductRepository productRepository = (ProductRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.Product.getValue());

    SurveySectionEntry surveySectionEntry;

    Pair<Integer, Integer> key;
    for (Map.Entry<Pair<Integer, Integer>, Object> entry : featuresList.entrySet()) {
      key = entry.getKey();
      if (key.first == EntityType.ProductScopeType.getValue()) {
        Integer productScopeTypeId = key.second;
        surveySectionEntry = (SurveySectionEntry) entry.getValue();
        Integer clientPartyRoleId = surveySectionEntry.getSurveySection().getSurvey().getClientPartyRoleId();
        Integer communicationId = surveySectionEntry.getSurveySection().getSurvey().getCommunicationId();
        Integer thresholdId = null;
        Integer thresholdSetId = productRepository.getThresholdSetId(productId);
        // A threshold is computed only when the product has a threshold set, the client has a
        // product scope object of this type for the communication and the entry has a value;
        // otherwise the KPI is written with a null threshold.
        if (thresholdSetId != null) {
          Integer productScopeObjectId = productScopeObjectRepository.getProductScopeObjectIdForType(
              productScopeTypeId, productId, clientPartyRoleId, communicationId);
          if (productScopeObjectId != null) {
            Object value = surveySectionEntry.getValue();
            if (value != null) {
              thresholdId = ThresholdService.getInstance().getReachedThresholdId(thresholdSetId,
                  EntityType.ProductScopeObject.getValue(), productScopeObjectId,
                  (BigDecimal) value);
            }
          }
        }
        // The KPI is stored as the entry's text value, whether or not a threshold was found.
        productScopeLineRepository.modifyKPIValue(surveySectionEntry.getValueAsString(), thresholdId,
            productScopeTypeId, clientPartyRoleId, productId, communicationId);
      }
    }
  }

  /**
   * Same as modifyKPIValuesCollection, but resolves the catalog entry to its product and threshold
   * set through cached product info.
   */
  private void modifyKPIValuesCollectionForProductCatalogEntryId(Integer productCatalogEntryId,
                                                                 Map<Pair<Integer, Integer>, Object> featuresList)
                                                        throws Exception {
    ProductRepository productRepository = (ProductRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.Product.getValue());
    ProductScopeLineRepository productScopeLineRepository = (ProductScopeLineRepository) RepositoryFactory.getInstance()
        .getEntityRepository(EntityType.ProductScopeLine.getValue());
    ProductScopeObjectRepository productScopeObjectRepository = (ProductScopeObjectRepository) RepositoryFactory
        .getInstance().getEntityRepository(EntityType.ProductScopeObject.getValue());
    Pair<Integer, Integer> key;
    ProductInfo productInfo;

    for (Map.Entry<Pair<Integer, Integer>, Object> entry : featuresList.entrySet())  {
      key = entry.getKey();
      if (key.first == EntityType.ProductScopeType.getValue()) {
        Integer productScopeTypeId = key.second;
        SurveySectionEntry surveySectionEntry = (SurveySectionEntry) entry.getValue();
        Integer clientPartyRoleId = surveySectionEntry.getSurveySection().getSurvey().getClientPartyRoleId();
        Integer communicationId = surveySectionEntry.getSurveySection().getSurvey().getCommunicationId();
        if (_productInfoCollection == null) {
          _productInfoCollection = new SparseArray<>();
        }

        // Product info is cached per catalog entry id for the life of this repository instance.
        productInfo = _productInfoCollection.get(productCatalogEntryId);
        if (productInfo == null) {
          productInfo = productRepository.getProductInfo(productCatalogEntryId);
          _productInfoCollection.append(productCatalogEntryId, productInfo);
        }

        Integer productId = productInfo.getProductId();
        Integer thresholdId = null;
        Integer thresholdSetId = productInfo.getThresholdSetId();
        if (thresholdSetId != null) {
          Integer productScopeObjectId = productScopeObjectRepository.getProductScopeObjectIdForType(
                                             productScopeTypeId, productId, clientPartyRoleId,
                                             communicationId);

          if (productScopeObjectId != null) {
            Object value = surveySectionEntry.getValue();
            if (value != null) {
              thresholdId = ThresholdService.getInstance().getReachedThresholdId(
                                thresholdSetId, EntityType.ProductScopeObject.getValue(),
                                productScopeObjectId, (BigDecimal)value);
            }
          }
        }

        productScopeLineRepository.modifyKPIValue(surveySectionEntry.getValueAsString(), thresholdId,
                                                  productScopeTypeId, clientPartyRoleId, productId,
                                                  communicationId);
      }
    }
  }


  /**
   * Loads the entity behind the source and, when it supports attributes, applies synchronized
   * fields and attributes and persists it once. Entities without attribute support are left
   * untouched.
   */
  @SuppressLint("UseSparseArrays")
  private void modifyOtherEntities(SurveySynchronizationSource key, Map<Pair<Integer, Integer>, Object> featuresList)
      throws Exception {
    Map<Integer, SurveySectionEntry> modifiedAttrs = new HashMap<>();
    Map<Integer, Object> modifiedFields = new HashMap<>();
    Integer featureEntityId;
    Integer featureEntityElementId;
    Integer consumerPromotionInitializationMethod;
    EntityElement entityElement = getNewEntityFromKey(key);

    if (entityElement instanceof AttributeSupportBaseEntityElement) {
      AttributeSupportBaseEntityElement newEntity = (AttributeSupportBaseEntityElement) entityElement;
      for (Map.Entry<Pair<Integer, Integer>, Object> pairObjectEntry : featuresList.entrySet()) {
        featureEntityId = pairObjectEntry.getKey().first;
        featureEntityElementId = pairObjectEntry.getKey().second;

        if (featureEntityId == EntityType.EntityField.getValue()) {
          Object entityField = pairObjectEntry.getValue();

          // Activity fields pass through the initialization-method check; promotion fields also
          // skip null values and the start and end date fields; fields of any other entity are
          // always written.
          if (isConsumerPromotionActivity(key)) {
            if (checkConditionForConsumerPromotionActivity(key.getEntityElementId(), featureEntityElementId)) {
              modifiedFields.put(featureEntityElementId, entityField);
            }
          } else if (isConsumerPromotion(key)) {
            if ((entityField != null) && (featureEntityElementId != 1318) && (featureEntityElementId != 1319)) {
              consumerPromotionInitializationMethod =
                  ((ConsumerPromotion) entityElement).getConsumerPromotionType().getInitializationMethod();
              if (checkConditionForConsumerPromotion(
                  featureEntityElementId, consumerPromotionInitializationMethod)) {
                modifiedFields.put(featureEntityElementId, entityField);
              }
            }
          } else {
            modifiedFields.put(featureEntityElementId, entityField);
          }

          continue;
        }
        if (featureEntityId == EntityType.Attribute.getValue()) {
          SurveySectionEntry surveySectionEntry = (SurveySectionEntry) pairObjectEntry.getValue();
          modifiedAttrs.put(featureEntityElementId, surveySectionEntry);
        }
      }

      // Attributes are applied before fields, and the entity is persisted once after both.
      if (!modifiedAttrs.isEmpty()) {
        modifyAttributesOfSynchronizedEntity(modifiedAttrs, newEntity);
      }

      if (!modifiedFields.isEmpty()) {
        modifyFieldsOfSynchronizedEntity(modifiedFields, newEntity);
      }

      if (newEntity != null)
      {
        newEntity.persist();
      }

      // Only promotions are queued for refresh.
      if (isConsumerPromotion(key)) {
        RefreshManager.getInstance().addRefreshElement(getRefreshElementForConsumerPromotion(key.getEntityElementId()));
      }
    }
  }

  /**
   * Each page is given the survey id before it is saved, so new pages point at the row just
   * written.
   */
  private void modifyPageCollection(Survey survey, int surveyId) throws Exception {
    List<SurveyPage> pageCollection = survey.getSurveyPageCollection();
    for (SurveyPage item : pageCollection) {
      item.setSurveyId(surveyId);
      _pageRepository.modify(item);
    }
  }

  /**
   * Collects identifier, field and attribute changes for one party role, applies them in that
   * order and persists the role once.
   */
  @SuppressLint("UseSparseArrays")
  private void modifyPartyRoleFeatures(Integer partyRoleId, Map<Pair<Integer, Integer>, Object> featuresList)
      throws Exception {
    PartyRole partyRole = PartyRole.find(partyRoleId);
    Map<Integer, SurveySectionEntry> modifiedAttrs = new HashMap<>();
    Map<Integer, Object> modifiedFields = new HashMap<>();
    Map<Integer, Object> modifiedRegisteredIdentifiers = new HashMap<>();

    for (Map.Entry<Pair<Integer, Integer>, Object> pairObjectEntry : featuresList.entrySet()) {
      Integer featureEntityId = pairObjectEntry.getKey().first;
      Integer featureEntityElementId = pairObjectEntry.getKey().second;

      if (featureEntityId == EntityType.EntityField.getValue()) {
        Object entityField = pairObjectEntry.getValue();
        modifiedFields.put(featureEntityElementId, entityField);
        continue;
      }

      if (featureEntityId == EntityType.Attribute.getValue()) {
        SurveySectionEntry surveySectionEntry = (SurveySectionEntry) pairObjectEntry.getValue();
        modifiedAttrs.put(featureEntityElementId, surveySectionEntry);
        continue;
      }

      if (featureEntityId == EntityType.RegisteredIdentifierType.getValue()) {
        Object identifier = pairObjectEntry.getValue();
        modifiedRegisteredIdentifiers.put(featureEntityElementId, identifier);
      }
    }

    if (!modifiedRegisteredIdentifiers.isEmpty()) {
      modifyPartyRoleIdentifiers(modifiedRegisteredIdentifiers, partyRole);
    }

    if (!modifiedFields.isEmpty()) {
      modifyFieldsOfSynchronizedEntity(modifiedFields, partyRole);
    }

    if (!modifiedAttrs.isEmpty()) {
      modifyAttributesOfPartyRole(modifiedAttrs, partyRole);
    }

    // Persist, target recalculation and the refresh entry happen only when at least one change was
    // collected. The party role id is passed both as the element and as the client.
    if (!modifiedRegisteredIdentifiers.isEmpty() || !modifiedFields.isEmpty() || !modifiedAttrs.isEmpty()) {
      partyRole.persist();
      calculateTargetAfterSynchronization(EntityType.PartyRole.getValue(), partyRoleId, partyRoleId);
      RefreshElement refreshElement = getRefreshElementForPartyRole(partyRoleId);
      RefreshManager.getInstance().addRefreshElement(refreshElement);
    }
  }

  /**
   * Only identifiers the party role already holds are updated; types it lacks are not created.
   * Values pass through the identifier's validation rule set when one is set.
   */
  private void modifyPartyRoleIdentifiers(Map<Integer, Object> modifiedRegisteredIdentifiers, PartyRole partyRole)
      throws Exception {
    List<RegisteredIdentifier> registeredIdentifiers = partyRole.getRegisteredIdentifiers();
    RegisteredIdentifier registeredIdentifier;

    Set<Map.Entry<Integer, Object>> modifiedRegisteredIdentifiersIds = modifiedRegisteredIdentifiers.entrySet();
    Iterator<Map.Entry<Integer, Object>> modifiedRegisteredIdentifiersIterator = modifiedRegisteredIdentifiersIds.iterator();
    while (modifiedRegisteredIdentifiersIterator.hasNext()) {
      Map.Entry<Integer, Object> entry = modifiedRegisteredIdentifiersIterator.next();

      for (RegisteredIdentifier next : registeredIdentifiers) {
        registeredIdentifier = next;
        Integer registeredIdentifierTypeId = entry.getKey();
        if (registeredIdentifier.getRegisteredIdentifierTypeId().equals(registeredIdentifierTypeId)) {
          String identifier;
          Integer validationRuleSetId = registeredIdentifier.getValidationRuleSetId();

          if (validationRuleSetId != null) {
            identifier = registeredIdentifier.validateWithValidationRuleSet(
                (String) entry.getValue(), validationRuleSetId);
          } else {
            identifier = (String) entry.getValue();
          }

          // Example: an incoming "NULL" keeps the stored identifier, while "123" replaces it.
          if ((identifier != null) && (!identifier.equals("NULL"))) {
            registeredIdentifier.setIdentifier(identifier);
          }
        }
      }
    }
  }

  /**
   * Signature collections are optional; a null list skips the save.
   */
  private void modifySignatureCollections(Survey survey, int documentId) throws Exception {
    List<SignatureCollection> signatureCollections = survey.getSignatureCollections();
    if (signatureCollections != null) {
      _signatureCollectionRepository.modifyCollections(signatureCollections, documentId);
    }
  }

  /**
   * Connected tasks are persisted only when their survey status flag is Accepted; historical tasks
   * to update are always persisted.
   */
  private void modifyTask(Survey survey) throws Exception {
    List<Task> list = survey.getConnectedTaskList();
    if (list != null && list.isEmpty() == false) {
      for (IEntityElement iEntityElement : list) {
        Task task = (Task) iEntityElement;
        if (task.getTaskWithSurveyStatusFlag() == StatusMarkerDefinition.Accepted) {
          task.persist();
        }
      }
    }
    list = survey.getHistoricalTasksToUpdate();
    if (list != null && !list.isEmpty()) {
      for (IEntityElement iEntityElement : list) {
        Task task = (Task) iEntityElement;
        task.persist();
      }
    }
  }

  /**
   * Builds the reader for the Id key of the identity; the caller reads and closes it.
   */
  private IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException {
    IDataReader reader = null;
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<>();
    DbParameterSingleValue identifierParam = createParameter("@SurveyId", DbType.Integer,
        entityIdentity.getKeys().get("Id"));
    parameterList.add(identifierParam);

    query.setQueryTemplate("select " + "\tSurveyId, " + "\tSurveyDefinitionId, "
        + "\tStatusId, " + "\tCreatorPartyRoleId, " + "\tClientPartyRoleId, "
        + "\tRemarks, " + "\tCreateDate, " + "\tCommunicationId, "
        + "\tLinkedEntityId, " + "\tLinkedEntityElementId, "
        + "\tSystemCreateDate,"
        + "\tTotalTimeSpent,"  // Time spent in survey
        + "\tConcernsEntityId, "
        + "\tConcernsEntityElementId, "
        + "\tAuditedSurveyId,   "  // Audited survey ID
        + "\tIsEffective "
        + "from " + "\tdbo_Survey "
        + "where " + "\tSurveyId = @SurveyId");

    query.setParameterList(parameterList);
    reader = _connector.executeReader(query);
    return reader;
  }

  /**
   * Example: "1 234,5" becomes "1234.5": commas turn into dots and all whitespace is removed.
   */
  private String prepareNumberToSave(String value) {
    String newValue;

    newValue = value.replace(",", ".");
    //Remove all white chars
    newValue = newValue.replaceAll("\\s", "");

    return newValue;
  }

  /**
   * Sets the promotion's status and persists it; nothing happens when the promotion is not found.
   */
  private void storeConsumerPromotionLog(Integer consumerPromotionId, Integer statusId) throws Exception {
    ConsumerPromotion entity = ConsumerPromotion.find(consumerPromotionId);
    if (entity != null) {
      entity.setStatusId(statusId);
      entity.persist();
    }
  }

  /**
   * Updates the row in its own begin and commit, then saves signatures, addresses and the
   * execution record. An exception from any step rolls back and is rethrown.
   */
  private Survey updateEntity(Survey item) throws Exception {
    int id;
    try {
      _connector.beginTransaction();

      id = item.getId();
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate("update " + "\tdbo_Survey " + "set " + "\tSurveyDefinitionId = @SurveyDefinitionId, "
          + "\tStatusId = @StatusId, " + "\tCreatorPartyRoleId = @CreatorPartyRoleId, "
          + "\tClientPartyRoleId = @ClientPartyRoleId, "
          + "\tRemarks = @Remarks, " + "\tCreateDate = @CreateDate, "
          + "\tCommunicationId = @CommunicationId, "
          + "\tLinkedEntityId = @LinkedEntityId, "
          + "\tLinkedEntityElementId  = @LinkedEntityElementId, "
          + "\tSystemCreateDate = @SystemCreateDate, "
          + "\tTotalTimeSpent = @TotalTimeSpent, "
          + "\tConcernsEntityId = @ConcernsEntityId, "
          + "\tConcernsEntityElementId = @ConcernsEntityElementId, "
          + "\tAuditedSurveyId = @AuditedSurveyId, "
          + "\tIsEffective = @IsEffective "
          + "where " + "\tSurveyId = @SurveyId");

      List<DbParameter> parameterList = createParams(item, id);

      query.setParameterList(parameterList);
      _connector.executeNonQuery(query);

      // Marked Unchanged before the commit and before the follow-up saves.
      item.setState(EntityState.Unchanged);

      _connector.commitTransaction();
      modifySignatureCollections(item, id);
      modifyAddressCollections(item);
      this.insertSurveyExecution(item);
    } catch (Exception ex) {
      _connector.rollbackTransaction();
      throw ex;
    }
    return item;
  }
}
