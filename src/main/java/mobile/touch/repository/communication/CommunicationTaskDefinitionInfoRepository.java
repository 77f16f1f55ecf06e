/*
 * Builds, for one communication, a map of candidate activity definitions and records whether each
 * one is currently valid. The candidates come from document, task, survey, consumer and sales
 * promotion, offer presentation and promotion-linked document definitions.
 * loadActivityDefinitionInfo runs one large UNION query bound to the communication's date and
 * customer. It then passes each row through a chain of checks: element permission, step
 * membership, availability rule set, document role, schedule presence, read-only flag,
 * addressation and multiplicity. Rule set results are cached on the instance across loads until
 * clearRuleSetValueCache runs, while addressation results are cached only within one load. The
 * addressation repository and the product catalog map are created on first use and reused
 * afterwards.
 */
package mobile.touch.repository.communication;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityResult;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.document.DocumentRoleDefinitionCache;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.service.CommunicationGoalService;

import neon.core.entity.EntityElementPermissionManager;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class CommunicationTaskDefinitionInfoRepository
{

	/**
	 * Party role type id passed to the User document role check in checkDocumentRole; the
	 * communication's own party role type is used only for the Customer check.
	 */
	private static final int UserPartyRoleTypeId = 11;
	
	/**
	 * Obtained once from the shared DataBaseManager in the constructor and used for the single
	 * query of each load.
	 */
	private final IDbConnector _connector;
	
	/**
	 * Rule set results keyed by rule set id alone, so a later call with a different context gets
	 * the stored value unless clearRuleSetValueCache has emptied the map first.
	 */
	private Map<Integer, Boolean> _calculatedRulesSets = new HashMap<Integer, Boolean>();
	
	/**
	 * Created with a null argument on the first load and reused by later loads; checkAddressation
	 * sends every addressation question to it.
	 */
	private TaskPartyList _addressationRepository;
	
	/**
	 * Any failure while obtaining the connector propagates out of the constructor, since it
	 * declares throws Exception.
	 */
	public CommunicationTaskDefinitionInfoRepository()
		throws Exception
	{
		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	/**
	 * Empties the rule set cache, so the next cached getRuleSetValue call for each id evaluates
	 * the rule set again.
	 */
	public void clearRuleSetValueCache()
	{
		this._calculatedRulesSets.clear();
	}
	
	/**
	 * Cached form: delegates with withCache true, so the result is both read from and stored in
	 * _calculatedRulesSets.
	 */
	public boolean getRuleSetValue(Object context, Integer ruleSetId, boolean defaultValue)
		throws Exception
	{
		return this.getRuleSetValue(context, ruleSetId, defaultValue, true);
	}
	
	/**
	 * A null rule set id returns false whatever defaultValue is. With caching on and a stored
	 * entry, the stored value is returned without evaluating. Otherwise the result starts from
	 * defaultValue and is replaced by the rule set's evaluation against context when RulesManager
	 * has that rule set; with caching on, the outcome is stored. A missing rule set therefore
	 * gives defaultValue, and that default is cached too: id 7 not found with default true stores
	 * true for id 7.
	 */
	public boolean getRuleSetValue(Object context, Integer ruleSetId, boolean defaultValue, boolean withCache)
		throws Exception
	{
		boolean isValid = false;
		
		if(ruleSetId != null)
		{
			if(withCache && this._calculatedRulesSets.containsKey(ruleSetId))
			{
				isValid = this._calculatedRulesSets.get(ruleSetId);
			}
			else
			{
				// The default survives only when RulesManager returns no rule set for this id.
				isValid = defaultValue;
				
				RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
				
				if(ruleSet != null)
				{
					isValid = ruleSet.evaluate(context);
				}

				// Uncached calls neither read nor overwrite a stored value for this id.
				if(withCache)
				{
					this._calculatedRulesSets.put(ruleSetId, isValid);
				}
			}
		}
		
		return isValid;
	}
	
	private static final String LoadAvailableActivityDefinitionNamesQuery = 
		"SELECT " +
		"		109 AS EntityId, " +
		"		docd.DocumentDefinitionId AS EntityElementId, " +
		"		docd.Name AS Name, " +
		"		docd.AvailabilityRuleSetId AS AvailabilityRuleSetId, " +
		"		docd.ActionDefinitionAvailabilityId AS ActionDefinitionAvailabilityId, " +
		"		case " +
		"			when isd.BinaryDataId is not null " +
		"				then isd.BinaryDataId " +
		"			else " +
		"				case " +
		"					when (docd.DocumentStereotypeId = 2) " +
		"						then 1172 " +
		"					else 1171 " +
		"				end " +
		"		end as IconId, " +
		"		null as RequiredRuleSetId, " +
		"		docd.ActionMultiplicityModeId AS ActionMultiplicityModeId, " +
		"		ads.DateStart as DateStart, " +
		"		ads.DateEnd as DateEnd, " +
		"		null AS MasterEntityId, " +
		"		null as MasterEntityElementId," +
		"		0 as HasOwnSurvey, " +
		"		docd.Name as GroupingName, " +
		"		docd.ExecutionPlaceId as ExecutionPlaceId, " +
		"		case" +
		"			when (docd.RelatedInventoryDocumentTypeId is not null or docd.RelatedValueInventoryDocumentTypeId is not null) and (docd.InventoryDocumentActionTypeId = 2 or docd.ValueInventoryDocumentActionTypeId = 2) " +
		"				then 1" +
		"			else 0" +
		"		end as IsReadOnly," +
		"		null as SurveyAvailabilityModeId,  " +
		"		null as OfferPresentationContentTypeId, " +
		"		null AS AdditionalAvailabilityRuleSetId," +
		"		null as AdditionalContextEntityElementId," +
		"		docd.DocumentExecutionLevelId as ExecutionLevelId, " +
		"		docd.DocumentExecutionLevelElementId as ExecutionLevelElementId, " +
		"		docd.AllowMultipleExecutionInCommunication as AllowMultipleExecutionInCommunication, " +
		"		ifnull(docd.ActionMandatoryModeId, 1) as ActionMandatoryModeId, " +
		"		null as SurveyCatalogId, " +
		"		null as OfferPresentationCatalogId," +
		"		null as TypeName," +
		"		null as StartShift, " +
		"		null as DurationDays  " +
		"FROM " +
		"		dbo_DocumentDefinition docd " +
		"		left outer join dbo_IconSetDetail isd on isd.EntityId=109 and isd.EntityElementId=docd.DocumentDefinitionId and isd.Type='IconId' " +
		"		LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 109 and ads.ActionDefinitionId = docd.DocumentDefinitionId AND datetime(@CommunicationDate) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @CommunicationDate)) and docd.ExecutionPlaceId in ( 1, 3, 4 ) " +
		"UNION " +
		"		SELECT " +
		"		54 as EntityId, " +
		"		td.TaskDefinitionId AS EntityElementId, " +
		"		td.Name AS Name, " +
		"		td.AvailabilityRuleSetId AS AvailabilityRuleSetId, " +
		"		td.ActionDefinitionAvailabilityId AS ActionDefinitionAvailabilityId, " +
		"		isd.BinaryDataId as IconId, " +
		"		null as RequiredRuleSetId, " +
		"		null AS ActionMultiplicityModeId, " +
		"		ads.DateStart as DateStart, " +
		"		ads.DateEnd as DateEnd, " +
		"		null AS MasterEntityId, " +
		"		null as MasterEntityElementId," +
		"		0 as HasOwnSurvey, " +
		"		td.Name as GroupingName, " +
		"		td.ExecutionPlaceId as ExecutionPlaceId, " +
		"		0 as IsReadOnly," +
		"		null as SurveyAvailabilityModeId,  " +
		"	null as OfferPresentationContentTypeId, " +
		"		null AS AdditionalAvailabilityRuleSetId," +
		"		null as AdditionalContextEntityElementId, " +
		"		null as ExecutionLevelId, " +
		"		null as ExecutionLevelElementId, " +
		"		null as AllowMultipleExecutionInCommunication, " +
		"		1 as ActionMandatoryModeId, " +
		"		null as SurveyCatalogId, " +
		"		null as OfferPresentationCatalogId," +
		"		null as TypeName," +
		"		null as StartShift, " +
		"		null as DurationDays  " +
		"FROM " +
		"		dbo_TaskDefinition td " +
		"		left outer join dbo_IconSetDetail isd on isd.EntityId=54 and isd.EntityElementId=td.TaskDefinitionId and isd.Type='CalendarBigIconId' " +
		"		LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 54 and ads.ActionDefinitionId = td.TaskDefinitionId AND datetime(@CommunicationDate) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @CommunicationDate)) and td.ExecutionPlaceId in ( 1, 3, 4 ) " +
		"UNION " +
		"SELECT " +
		" 		166 as EntityId, " +
		"		surd.SurveyDefinitionId AS EntityElementId, " +
		"		surd.Name AS Name, " +
		"		surd.AvailabilityRuleSetId AS AvailabilityRuleSetId, " +
		"		surd.ActionDefinitionAvailabilityId AS ActionDefinitionAvailabilityId, " +
		"		1174 as IconId, " +
		"		surd.RequiredRuleSetId as RequiredRuleSetId, " +
		"		ActionMultiplicityModeId AS ActionMultiplicityModeId, " +
		"		ads.DateStart as DateStart, " +
		"		ads.DateEnd as DateEnd, " +
		"		surdl.EntityId AS MasterEntityId, " +
		"		surdl.EntityElementId as MasterEntityElementId,  " +
		"		0 as HasOwnSurvey, " +
		"		surc.Name as GroupingName,  " +
		" 	surd.ExecutionPlaceId as ExecutionPlaceId," +
		"		0 as IsReadOnly, " +
		" 	surdl.SurveyAvailabilityModeId as SurveyAvailabilityModeId,  " +
		" 	null as OfferPresentationContentTypeId, " +
		"		surdl.AvailabilityRuleSetId AS AdditionalAvailabilityRuleSetId, " +
		"		surdl.AdditionalContextEntityElementId as AdditionalContextEntityElementId, " +
		"		surd.SurveyExecutionLevelId as ExecutionLevelId, " +
		"		surd.SurveyExecutionLevelElementId as ExecutionLevelElementId, " +
		"		surd.AllowMultipleExecutionInCommunication as AllowMultipleExecutionInCommunication, " +
		"		ifnull(surd.ActionMandatoryModeId,1) as ActionMandatoryModeId, " +
		"		surd.SurveyCatalogId as SurveyCatalogId, " +
		" 	null as OfferPresentationCatalogId," +
		"		null as TypeName," +
		"		surdl.StartShift as StartShift, " +
		"		surdl.DurationDays  as DurationDays " +
		"FROM " +
		"	  	dbo_SurveyDefinition surd " +
		" 	inner join dbo_SurveyCatalog surc on surd.SurveyCatalogId = surc.SurveyCatalogId " +
		" 	INNER JOIN dbo_StatusMarker sm on sm.StatusId=surd.StatusId " +
		" 	LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 166 " +
		" 		and ads.ActionDefinitionId = surd.SurveyDefinitionId AND datetime(@CommunicationDate) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @CommunicationDate)) " +
		" 	LEFT OUTER JOIN dbo_SurveyDefinitionLink surdl ON surd.SurveyDefinitionId = surdl.SurveyDefinitionId " +
		" WHERE " +
		" 	sm.StatusMarkerDefinitionId= 2 and surd.ExecutionPlaceId in ( 1, 3, 4 ) " +
		"UNION " +
		"SELECT " +
		"		220 as EntityId, " +
		"		cpd.ConsumerPromotionDefinitionId AS EntityElementId, " +
		"		cpd.Name AS Name, " +
		"		cpd.AvailabilityRuleSetId AS AvailabilityRuleSetId, " +
		"		cpd.ActionDefinitionAvailabilityId AS ActionDefinitionAvailabilityId, " +
		"		1312 as IconId, " +
		"		cpd.RequiredRuleSetId as RequiredRuleSetId, " +
		"		cpd.ActionMultiplicityModeId AS ActionMultiplicityModeId, " +
		"		adsvv.DateStart as DateStart, " +
		"		adsvv.DateEnd as DateEnd, " +
		"		221 AS MasterEntityId, " +
		"		cpd.ConsumerPromotionTypeId as MasterEntityElementId," +
		"		cpd.HasOwnSurvey as HasOwnSurvey, " +
		"	cpt.Name as GroupingName, " +
		"		null as ExecutionPlaceId," +
		"		0 as IsReadOnly," +
		"		null as SurveyAvailabilityModeId,  " +
		" null as OfferPresentationContentTypeId, " +
		"		null AS AdditionalAvailabilityRuleSetId, " +
		"		null as AdditionalContextEntityElementId, " +
		"		null as ExecutionLevelId, " +
		"		null as ExecutionLevelElementId, " +
		"		null as AllowMultipleExecutionInCommunication, " +
		"		1 as ActionMandatoryModeId, " +
		"		null as SurveyCatalogId, " +
		"		null as OfferPresentationCatalogId," +
		"		null as TypeName," +
		"		null as StartShift,"+
		"		null as DurationDays " +
		 " FROM " +
		"		dbo_ConsumerPromotionDefinition cpd  " +
		"		left outer JOIN " +
		"		( " +
		"			SELECT " +
		"			ActionDefinitionId, " +
		"			MIN(DateStart) as DateStart, " +
		"			MIN(DateEnd) as DateEnd " +			
		"			FROM dbo_ActionDefinitionSchedule " +
		"			WHERE EntityId = 220 " +
		"			AND (IFNULL(DateEnd, @CommunicationDate) >= @CommunicationDate) " +
		"			GROUP BY ActionDefinitionId " +
		"		) adsvv ON adsvv.ActionDefinitionId = cpd.ConsumerPromotionDefinitionId" +
		"		inner join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId\n " + 
		"	LEFT OUTER JOIN (" +
		"		select cp.ConsumerPromotionDefinitionId from dbo_ConsumerPromotion cp " +
		"		left outer join dbo_StatusMarker sm1 on sm1.StatusId=cp.StatusId and sm1.StatusMarkerDefinitionId=5  " +
		"		left outer join dbo_StatusMarker sm2 on sm2.StatusId=cp.StatusId and sm2.StatusMarkerDefinitionId=9  " +
		"		where " +
		"			cp.ConsumerPromotionDefinitionId is not null and ClientPartyRoleId=@CustomerPartyRoleId  and ((sm1.StatusId is null and sm2.StatusId is null) or date(@CommunicationDate) between date(cp.DateStart) and date(ifnull(cp.DateEnd,@CommunicationDate)))" +
		"		) cp on cp.ConsumerPromotionDefinitionId=cpd.ConsumerPromotionDefinitionId WHERE " +
		"			(cpd.ShowDaysBeforeStart IS NULL" +
		"		OR (cpd.ShowDaysBeforeStart IS NOT NULL AND (SELECT date(adsvv.DateStart,'-'||cpd.ShowDaysBeforeStart||' day')) <= @CommunicationDate))" +
		"		and adsvv.ActionDefinitionId is not null or cp.ConsumerPromotionDefinitionId is not null " +
		"UNION" +
		"		SELECT  " +
		"		192 as EntityId, " +
		"		spd.SalesPromotionDefinitionId as EntityElementId, " +
		"		spd.Name as Name, " +
		"		spd.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
		"		spd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
		"		1312 as IconId, " +
		"		spd.RequiredRuleSetId as RequiredRuleSetId, " +
		"		null as ActionMultiplicityModeId, " +
		"		ads.DateStart as DateStart, " +
		"		ads.DateEnd as DateEnd, " +
		"		null as MasterEntityId, " +
		"		null as MasterEntityElementId, " +
		"		0 as HasOwnSurvey, " +
		"		spd.Name as GroupingName,  " +
		" null as ExecutionPlaceId," +
		"		0 as IsReadOnly," +
		"		null as SurveyAvailabilityModeId, " +
		" null as OfferPresentationContentTypeId, " +
		"		null AS AdditionalAvailabilityRuleSetId, " +
		"		null as AdditionalContextEntityElementId, " +
		"		null as ExecutionLevelId, " +
		"		null as ExecutionLevelElementId, " +
		"		null as AllowMultipleExecutionInCommunication, " +
		"		1 as ActionMandatoryModeId, " +
		"		null as SurveyCatalogId, " +
		"		null as OfferPresentationCatalogId," +
		"		null as TypeName, " +
		"		null as StartShift, "+
		"		null as DurationDays " +
		" FROM " +
		"		dbo_SalesPromotionDefinition spd" +
		" LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 192 " +
		"		and ads.ActionDefinitionId = spd.SalesPromotionDefinitionId and datetime(@CommunicationDate) between datetime(ads.DateStart) and datetime(ifnull(ads.DateEnd, @CommunicationDate)) " +
		"UNION" +
		"		SELECT" +
		"		410 as EntityId, " +
		"		opd.OfferPresentationDefinitionId AS EntityElementId, " +
		"		opd.ShortName AS Name, " +
		"		opd.AvailabilityRuleSetId AS AvailabilityRuleSetId, " +
		"		opd.ActionDefinitionAvailabilityId AS ActionDefinitionAvailabilityId, " +
		"		ifnull(isd.BinaryDataId, 1909) as IconId, " +
		"		null as RequiredRuleSetId, " +
		"		null as ActionMultiplicityModeId , " +
		"		ads.DateStart as DateStart, " +
		"		ads.DateEnd as DateEnd, " +
		"		411 AS MasterEntityId, " +
		"		opd.OfferPresentationTypeId as MasterEntityElementId, " +
		"		null as HasOwnSurvey, " +
		"		case when opc.OfferPresentationCatalogId is not null then opc.Name else opt.Name end as GroupingName, " +
		"		opt.ExecutionPlaceId as ExecutionPlaceId, " +
		"		0 as IsReadOnly, " +
		" 	null as SurveyAvailabilityModeId,  " +
		"	opt.OfferPresentationContentTypeId as OfferPresentationContentTypeId, " +
		"		null AS AdditionalAvailabilityRuleSetId, " +
		"		null as AdditionalContextEntityElementId, " +
		"		null as ExecutionLevelId, " +
		"		null as ExecutionLevelElementId, " +
		"		null as AllowMultipleExecutionInCommunication, " +
		"		1 as ActionMandatoryModeId, " +
		"		null as SurveyCatalogId, " +
		"	opd.OfferPresentationCatalogId as OfferPresentationCatalogId," +
		"	opt.Name as TypeName, " +
		"	null as StartShift, " +
		"   null as DurationDays" +
		" FROM " +
		"		dbo_OfferPresentationType opt " +
		" 	left outer join dbo_IconSetDetail isd on isd.EntityId=411 and isd.EntityElementId=opt.OfferPresentationTypeId and isd.Type='IconId' " +
		" 	inner join dbo_OfferPresentationDefinition opd on opd.OfferPresentationTypeId = opt.OfferPresentationTypeId " +
		" 	left outer join dbo_OfferPresentationCatalog opc on opc.OfferPresentationCatalogId = opd.OfferPresentationCatalogId " +
		" 	INNER JOIN (SELECT ActionDefinitionId, MIN(DateStart) as DateStart, MIN(DateEnd) as DateEnd " +
		" 	FROM dbo_ActionDefinitionSchedule " +
		"		WHERE " +
		"			EntityId = 410 and DateStart <= @CommunicationDate and IFNULL(DateEnd, @CommunicationDate) >= @CommunicationDate " +
		" 	GROUP BY ActionDefinitionId " +
		" ) ads ON ads.ActionDefinitionId = opd.OfferPresentationDefinitionId " +
		" 	WHERE opt.ExecutionPlaceId in (1, 3) " +
		"UNION" +
		" SELECT " +
		"		109 AS EntityId, " + 
		"		docd.DocumentDefinitionId AS EntityElementId, " +
		"		docd.Name AS Name, " +
		"		docd.AvailabilityRuleSetId AS AvailabilityRuleSetId, " +
		"		docd.ActionDefinitionAvailabilityId AS ActionDefinitionAvailabilityId, " +
		"		case " +
		"			when isd.BinaryDataId is not null " +
		"				then isd.BinaryDataId " +
		"			else " +
		"				case " +
		"					when (docd.DocumentStereotypeId = 2) " +
		"						then 1172 " +
		"					else 1171 " +
		"				end " +
		"		end as IconId, " +
		"		null as RequiredRuleSetId, " +
		"		docd.ActionMultiplicityModeId AS ActionMultiplicityModeId, " +
		"		ads.DateStart as DateStart, " +
		"		ads.DateEnd as DateEnd, " +
		"		cpdld.EntityId AS MasterEntityId, " +
		"		cpdld.EntityElementId as MasterEntityElementId," +
		"		0 as HasOwnSurvey, " +
		"		docd.Name as GroupingName, " +
		"		docd.ExecutionPlaceId as ExecutionPlaceId, " +
		"		case" +
		"			when (docd.RelatedInventoryDocumentTypeId is not null or docd.RelatedValueInventoryDocumentTypeId is not null) and (docd.InventoryDocumentActionTypeId = 2 or docd.ValueInventoryDocumentActionTypeId = 2) " +
		"				then 1" +
		"			else 0" +
		"		end as IsReadOnly," +
		"		cpdld.SurveyAvailabilityModeId as SurveyAvailabilityModeId,  " +
		"		null as OfferPresentationContentTypeId, " +
		"		cpdld.AvailableRuleSetId AS AdditionalAvailabilityRuleSetId," +
		"		cpdld.AdditionalContextEntityElementId as AdditionalContextEntityElementId, " +
		"		docd.DocumentExecutionLevelId as ExecutionLevelId, " +
		"		docd.DocumentExecutionLevelElementId as ExecutionLevelElementId, " +
		"		docd.AllowMultipleExecutionInCommunication as AllowMultipleExecutionInCommunication, " +
		"		ifnull(docd.ActionMandatoryModeId, 1) as ActionMandatoryModeId, " +
		"		null as SurveyCatalogId, " +
		"		null as OfferPresentationCatalogId,"+
		"		null as TypeName, " +
		"		cpdld.StartShift as StartShift,"+
		"		cpdld.DurationDays as DurationDays " +
		"FROM " +
		"		dbo_ConsumerPromotionDocumentLinkDefinition cpdld " +
		"		join dbo_DocumentDefinition docd ON docd.DocumentDefinitionId = cpdld.DocumentDefinitionId " +
		"		left outer join dbo_IconSetDetail isd on isd.EntityId=109 and isd.EntityElementId=docd.DocumentDefinitionId and isd.Type='IconId' " +
		"		LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 109 and ads.ActionDefinitionId = docd.DocumentDefinitionId AND datetime(@CommunicationDate) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @CommunicationDate)) and docd.ExecutionPlaceId in ( 1, 3, 4 ) ";	
	
	/**
	 * Runs the query and turns each row into a CommunicationTaskDefinitionInfo keyed by entity id,
	 * element id and master ids. A survey with several links therefore yields one entry per link.
	 * communicationStepDefinitionId narrows which definitions pass the step check. audit makes
	 * addressation use the communication's owner and initiation date. Rows that fail a check are
	 * still returned with isValid false, so the caller sees every definition the query produced.
	 */
	public Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> loadActivityDefinitionInfo(Communication context, int communicationStepDefinitionId, boolean audit)
		throws Exception
	{
		Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> result = new HashMap<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo>();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// Binds @CommunicationDate; the schedule DateStart and DateEnd it selects are read back
		// per row and used as the window for the multiplicity checks.
		DbParameterSingleValue communicationDate = this.createParameter("@CommunicationDate", DbType.DateTime, context.getDateInitiated());
		parameterList.add(communicationDate);
		
		// Used only by the consumer promotion branch. A promotion is listed when it has a schedule
		// that has not ended (and, when ShowDaysBeforeStart is set, its earliest start minus that
		// many days is on or before the date), or when this customer has a matching promotion
		// record. Because AND binds tighter than OR there, the customer record alone is enough.
		// Example: ShowDaysBeforeStart 3 with an earliest start on the 10th shows the promotion
		// from the 7th.
		DbParameterSingleValue customerPartyRoleId = this.createParameter("@CustomerPartyRoleId", DbType.Integer, context.getCustomerPartyRoleId());
		parameterList.add(customerPartyRoleId);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(CommunicationTaskDefinitionInfoRepository.LoadAvailableActivityDefinitionNamesQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		// The reader is closed in the finally block, so it is released even when a check inside
		// the loop throws.
		try
		{
		
		// Ordinals are looked up once by alias before the loop; every alias used here must stay in
		// each branch of the query.
		int entityIdOrdinal = reader.getOrdinal("EntityId");
		int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
		int nameOrdinal = reader.getOrdinal("Name");
		int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
		int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
		int iconIdOrdinal = reader.getOrdinal("IconId");
		int requiredRuleSetIdOrdinal = reader.getOrdinal("RequiredRuleSetId");
		int actionMultiplicityModeIdOrdinal = reader.getOrdinal("ActionMultiplicityModeId");
		int dateStartOrdinal = reader.getOrdinal("DateStart");
		int dateEndOrdinal = reader.getOrdinal("DateEnd");
		int masterEntityIdOrdinal =  reader.getOrdinal("MasterEntityId");
		int masterEntityElementIdOrdinal =  reader.getOrdinal("MasterEntityElementId");
		int hasOwnSurveyOrdinal =  reader.getOrdinal("HasOwnSurvey");
		int groupingNameOrdinal = reader.getOrdinal("GroupingName");
		int executionPlaceIdOrdinal = reader.getOrdinal("ExecutionPlaceId");
		int isReadOnlyOrdinal = reader.getOrdinal("IsReadOnly");
		int surveyAvailabilityModeIdOrdinal = reader.getOrdinal("SurveyAvailabilityModeId");
		int offerPresentationContentTypeIdOrdinal = reader.getOrdinal("OfferPresentationContentTypeId");
		int additionalAvailabilityRuleSetIdOrdinal =  reader.getOrdinal("AdditionalAvailabilityRuleSetId");
		int additionalContextEntityElementIdOrdinal = reader.getOrdinal("AdditionalContextEntityElementId");
		int executionLevelIdOrdinal = reader.getOrdinal("ExecutionLevelId");
		int executionLevelElementIdOrdinal = reader.getOrdinal("ExecutionLevelElementId");
		int allowMultipleExecutionInCommunicationOrdinal = reader.getOrdinal("AllowMultipleExecutionInCommunication");
		int actionMandatoryModeIdOrdinal = reader.getOrdinal("ActionMandatoryModeId");
		int surveyCatalogIdOrdinal = reader.getOrdinal("SurveyCatalogId");
		int offerPresentationCatalogIdOrdinal = reader.getOrdinal("OfferPresentationCatalogId");
		int typeNameOrdinal =  reader.getOrdinal("TypeName");
		int startShiftOrdinal = reader.getOrdinal("StartShift");
		int durationDaysOrdinal = reader.getOrdinal("DurationDays");
		
		// Addressation results keyed by ActionDefinitionAvailabilityId and kept for this load
		// only, so definitions that share an availability id trigger a single check.
		HashMap<Integer, AvailabilityResult> actionDefinitionAdresation = new HashMap<Integer, AvailabilityResult>();
		
		if (this._addressationRepository == null)
		{
			this._addressationRepository = new TaskPartyList(null);
		}
		
		// Prepares the role cache that checkDocumentRole reads for document rows.
		DocumentRoleDefinitionCache.getInstance().initialize();
		
		// Fetched once per load: the document repository supplies product catalogs, the survey
		// repository supplies realized-survey lookups.
		DocumentRepository documentRepository = 
				(DocumentRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
		
		SurveyRepository surveyRepository = 
				(SurveyRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Survey.getValue());
		
		// Built once per load; goal validity is computed per row and stored apart from isValid.
		CommunicationGoalService communicationGoalService = new CommunicationGoalService(context);
		
		Integer communicationDefinitionId = context.getCommunicationDefinitionId();
		
		// Each pass reads the current row. The rule set, document role, addressation and
		// multiplicity checks run only while isValid is still true, so rejected rows skip those
		// lookups.
		while (reader.nextResult())
		{
			int entityId = reader.getInt32(entityIdOrdinal);
			int entityElementId = reader.getInt32(entityElementIdOrdinal);
			// Nullable because only some branches fill the master columns, for example survey
			// links and promotion-linked documents.
			Integer masterEntityId = reader.getNInt32(masterEntityIdOrdinal);
			Integer masterEntityElementId = reader.getNInt32(masterEntityElementIdOrdinal);
			
			// By default, permission is checked against the row's own definition.
			int validEntityId = entityId;
			int validEntityElementId = entityElementId;
			
			// Consumer promotions and offer presentations are checked against the permissions of their type
			if (EntityType.getType(entityId).equals(EntityType.ConsumerPromotionDefinition) ||
				EntityType.getType(entityId).equals(EntityType.OfferPresentationDefinition))
			{
				// The master ids are unboxed to int here, so rows of these two kinds need non-null
				// master ids.
				validEntityId = masterEntityId;
				validEntityElementId = masterEntityElementId;
			}
			
			boolean isValid = EntityElementPermissionManager.getCurrentPermissionExecutor().isValidParameterPermission(
							validEntityId, 
							validEntityElementId);
			
			// The definition must also be allowed for this communication definition and step; &=
			// keeps a permission failure even when this check passes.
			isValid &= ActionDefinitionCommunicationManager.getInstance().isValid(entityId, entityElementId, communicationDefinitionId, communicationStepDefinitionId);
			
			if(isValid)
			{
				Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);
				
				// No availability rule set means available. Otherwise the cached evaluation runs
				// with default true, so a rule set id that RulesManager cannot find counts as
				// available.
				isValid = (availabilityRuleSetId == null) ? true : false;
				
				if (isValid == false)
				{
					isValid = this.getRuleSetValue(context, availabilityRuleSetId, true);
				}
			}
			
			// Drives the document role check below and the product catalog override of
			// allowMultipleExecutionInCommunication.
			boolean isDocument = entityId == EntityType.DocumentDefinition.getValue() ? true : false;
			
			if (isValid && isDocument)
			{
				isValid = this.checkDocumentRole(context, entityElementId);
			}
			
			String name = reader.getString(nameOrdinal);
			Integer iconId = reader.getNInt32(iconIdOrdinal);
			Integer requiredRuleSetId = reader.getNInt32(requiredRuleSetIdOrdinal);
			Integer actionMultiplicityModeId = reader.getNInt32(actionMultiplicityModeIdOrdinal);
			Date startDate = reader.getNDateTime(dateStartOrdinal);
			Date endDate = reader.getNDateTime(dateEndOrdinal);
			// A row with no schedule covering the communication date has a null DateStart from the
			// left join and becomes invalid here, whatever the earlier checks said.
			isValid &= (startDate != null);
			
			Integer executionPlaceId = reader.getNInt32(executionPlaceIdOrdinal);
			Integer executionLevelId = reader.getNInt32(executionLevelIdOrdinal);
			Integer executionLevelElementId = reader.getNInt32(executionLevelElementIdOrdinal);
			// Rows the query marks IsReadOnly are invalid; only the document branches can set that
			// column to 1.
			isValid &= (reader.getBoolean(isReadOnlyOrdinal) == false);
			
			// Stays null for rows that are already invalid, so their info carries no availability
			// result.
			AvailabilityResult availabilityResult = null;
			
			if (isValid)
			{
				Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdOrdinal);
				// Addressation replaces isValid with its own outcome; a null availability id
				// yields a valid result.
				availabilityResult = this.checkAddressation(context, actionDefinitionAdresation, actionDefinitionAvailabilityId, audit);
				isValid = availabilityResult.isValid();
			}
			
			// Multiplicity defaults to satisfied. Only survey, consumer promotion and document
			// rows that are still valid and have a multiplicity mode are checked.
			boolean isMultiplicityOk = true;
			List<Integer> promotionsWithRealizedTasks = null;
			
			if ((entityId == EntityType.SurveyDefinition.getValue())
					|| (entityId == EntityType.ConsumerPromotionDefinition.getValue())
					|| (entityId == EntityType.DocumentDefinition.getValue()))
			{
				if (isValid && (actionMultiplicityModeId != null))
				{
					// A linked survey (one with a master) under any mode except Multiple gets no
					// yes/no answer here. Instead the promotions in which it was already realized
					// are collected for the caller. Once searches without dates, the other modes
					// use the schedule window, and the three effective modes pass 1 as the
					// effectiveness filter.
					if ((entityId == EntityType.SurveyDefinition.getValue())
							&& (masterEntityId != null)
							&& ((actionMultiplicityModeId.equals(ActionMultiplicityMode.Multiple.getValue()) == false)))
					{
						boolean isOnce = actionMultiplicityModeId.equals(ActionMultiplicityMode.Once.getValue());
						
						boolean effective = actionMultiplicityModeId.equals(ActionMultiplicityMode.OnceEffective.getValue())
								|| actionMultiplicityModeId.equals(ActionMultiplicityMode.OnceEffectiveWithinTheScheduleLine.getValue())
								|| actionMultiplicityModeId.equals(ActionMultiplicityMode.OnceEffectiveWithinPeriod.getValue());
						
						promotionsWithRealizedTasks = surveyRepository.getPromotionsWithRealizedSurveys(
								entityElementId, 
								context.getOwnerPartyRoleId(), 
								context.getCustomerPartyRoleId(), 
								isOnce ? null : startDate,
								isOnce ? null : endDate, 
								effective ? 1 : null);
					}
					else if(executionLevelElementId == null)
					{
						isMultiplicityOk = this.checkMultiplicity(context, entityId, entityElementId, actionMultiplicityModeId, startDate, endDate);
					}
				}
			}			
			
			boolean hasOwnSurvey = reader.getBoolean(hasOwnSurveyOrdinal);
			String groupingName = reader.getString(groupingNameOrdinal);
			
			Integer surveyAvailabilityModeId = reader.getNInt32(surveyAvailabilityModeIdOrdinal);
			Integer offerPresentationContentTypeId = reader.getNInt32(offerPresentationContentTypeIdOrdinal);
			
			Integer additionalAvailabilityRuleSetId = reader.getNInt32(additionalAvailabilityRuleSetIdOrdinal);
			Integer additionalContextEntityElementId = reader.getNInt32(additionalContextEntityElementIdOrdinal);
			
			// A missing value allows multiple executions
			boolean allowMultipleExecutionInCommunication = ((reader.isDBNull(allowMultipleExecutionInCommunicationOrdinal) == false) && (reader.getBoolean(allowMultipleExecutionInCommunicationOrdinal) == false)) ? false : true;
			// Read as non-null because every branch supplies a value, either through ifnull(...,
			// 1) or as the constant 1.
			Integer actionMandatoryModeId = reader.getInt32(actionMandatoryModeIdOrdinal);
			Integer surveyCatalogId = reader.getNInt32(surveyCatalogIdOrdinal);
			Integer offerPresentationCatalogId = reader.getNInt32(offerPresentationCatalogIdOrdinal);
			String typeName =  reader.getNString(typeNameOrdinal);
			Integer startShift = reader.getNInt32(startShiftOrdinal);
			Integer durationDays = reader.getNInt32(durationDaysOrdinal);
			
			// A document that forbids repeated execution still gets it when its definition has
			// more than one available product catalog. A list of 2 catalogs gives true; a list of
			// 1, or no entry, gives false.
			if(allowMultipleExecutionInCommunication == false && isDocument)
			{
				// The catalog map is loaded once per repository instance and reused by later
				// loads.
				if(this._availableProductCatalogByDocumentDefinition == null)
				{
					this._availableProductCatalogByDocumentDefinition = documentRepository.getAvailableProductCatalogByDocumentDefinition();
				}
					
				List<Integer> list = this._availableProductCatalogByDocumentDefinition.get(entityElementId);
					
				allowMultipleExecutionInCommunication = list != null && list.size() > 1;
			}
			
			// Looked up for every row by element id alone, whatever the entity id is.
			Integer stateToVerifyMandatory = this.getStateToVerifyMandatory(entityElementId);
			
			// Rows with equal entity, element and master ids map to the same key.
			CommunicationTaskDefinitionInfoIdentity key = 
				new CommunicationTaskDefinitionInfoIdentity(
					entityId, 
					entityElementId, 
					masterEntityId, 
					masterEntityElementId);
			
			CommunicationTaskDefinitionInfo value = 
					new CommunicationTaskDefinitionInfo(
						key, 
						name,
						iconId, 
						isValid, 
						requiredRuleSetId,
						hasOwnSurvey,
						ActionMultiplicityMode.getType(actionMultiplicityModeId),
						isMultiplicityOk,
						promotionsWithRealizedTasks,
						startDate,
						endDate,
						groupingName,
						executionPlaceId,
						surveyAvailabilityModeId,
						offerPresentationContentTypeId,
						additionalAvailabilityRuleSetId,
						additionalContextEntityElementId,
						executionLevelId,
						executionLevelElementId,
						allowMultipleExecutionInCommunication,
						actionMandatoryModeId,
						surveyCatalogId,
						offerPresentationCatalogId,
						stateToVerifyMandatory,
						typeName,
						startShift,
						durationDays,
						availabilityResult);
			
			// Set after construction and does not change isValid.
			boolean isGoalValid = communicationGoalService.isActionDefinitionGoalValid(entityId, entityElementId);
			value.setGoalValid(isGoalValid);
			
			// put replaces an earlier entry with an equal key, as judged by the identity's equals
			// and hashCode, so the last such row wins.
			result.put(key, value);
		}
		
		}
		finally
		{
			reader.close();
		}
		
		return result;
	}

	protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
	{
		DbParameterSingleValue parameter = new DbParameterSingleValue();
		parameter.setName(name);
		parameter.setType(type);
		parameter.addValue(value);
		return parameter;
	}

	/**
	 * A null availability id gives a valid result without any lookup. Otherwise the result cached
	 * for that id in the per-load map is reused. If there is none, the addressation repository is
	 * asked with the customer party role and, only in audit mode, the owner party role and
	 * initiation date, and the answer is cached. audit is fixed for a whole load, so the cache
	 * never mixes audited and non-audited answers.
	 */
	private AvailabilityResult checkAddressation(
			Communication context,
			HashMap<Integer, AvailabilityResult> actionDefinitionAdresation,
			Integer actionDefinitionAvailabilityId,
			boolean audit)
		throws Exception
	{
		AvailabilityResult result;
		
		Date auditedInitiatedDate = null;
		
		if(actionDefinitionAvailabilityId != null)
		{
			if(actionDefinitionAdresation.containsKey(actionDefinitionAvailabilityId))
			{
				result = actionDefinitionAdresation.get(actionDefinitionAvailabilityId);
			}
			else
			{
				Integer ownerPartyRoleId = audit ? context.getOwnerPartyRoleId() : null;
				
				if(audit)
				{
					auditedInitiatedDate = context.getDateInitiated();
				}
				
				result = this._addressationRepository.checkAddressation(
					actionDefinitionAvailabilityId.intValue(), 
					context.getCustomerPartyRoleId(), 
					ownerPartyRoleId,
					auditedInitiatedDate,
					EntityType.RAOIndicatorDefinition);
				
				actionDefinitionAdresation.put(actionDefinitionAvailabilityId, result);
			}
		}
		else
		{
			result = AvailabilityResult.createValidResult();
		}
		
		return result;
	}
	
	/**
	 * The document is allowed when the User role check passes for UserPartyRoleTypeId and either
	 * the document has no Customer role definitions or one of them matches the communication party
	 * role's type. Example: the user check passes and Customer roles exist, but none for this
	 * type, so the result is false.
	 */
	private boolean checkDocumentRole(Communication context, int documentDefinitionId)
	{
		PartyRole partyRole = context.getPartyRole();
		Integer partyRoleTypeId = partyRole.getPartyRoleTypeId();
		boolean isValid = DocumentRoleDefinitionCache.getInstance().checkDocumentRole(
				DocumentRoleType.User,
				documentDefinitionId, 
				UserPartyRoleTypeId);
		
		if(isValid)
		{
			// Absence of any Customer role definition for the document leaves it valid without a
			// type match.
			isValid = (DocumentRoleDefinitionCache.getInstance().existsDocumentRole(DocumentRoleType.Customer, documentDefinitionId)) ? false : true; 
			
			if (isValid == false)
			{
				isValid = DocumentRoleDefinitionCache.getInstance().checkDocumentRole(
						DocumentRoleType.Customer,
						documentDefinitionId, 
						partyRoleTypeId);
			}
		}
		
		return isValid;
	}
	
	/**
	 * Returns true when the mode allows another execution. Multiple always does; a mode handled
	 * only by the default case never does. Consumer promotions skip the lookup for
	 * OnceWithinTheScheduleLine and OnceWithinPeriod. The remaining cases ask the entity's
	 * repository whether a matching execution exists for this owner and customer and return the
	 * opposite. The schedule-line modes limit that search to startDate through endDate, and the
	 * effective modes pass 1 as the effectiveness flag.
	 */
	private boolean checkMultiplicity(
			Communication context,
			int entityId,
			int entityElementId,
			Integer actionMultiplicityModeId,
			Date startDate,
			Date endDate)
		throws Exception
	{
		// Resolved before the switch, so it must succeed for every entity id passed in; the load
		// passes only survey, consumer promotion and document definition ids, which all map to a
		// repository.
		IMultiplicitySupport repository = this.getMultiplicitySupportRepository(entityId);
		ActionMultiplicityMode actionMultiplicityMode = ActionMultiplicityMode.getType(actionMultiplicityModeId);
		Integer isEffective = null;
		
		Date tmpStartDate = null;
		Date tmpEndDate = null;
		
		switch(actionMultiplicityMode)
		{
			case Once:
			// Once searches without dates; OnceWithinTheScheduleLine restricts the search to the
			// row's schedule window.
			case OnceWithinTheScheduleLine:
			{
				if ((actionMultiplicityMode.equals(ActionMultiplicityMode.OnceWithinTheScheduleLine)) &&
						(entityId == EntityType.ConsumerPromotionDefinition.getValue()))
				{
					return true;
				}
				
				if (actionMultiplicityMode.equals(ActionMultiplicityMode.OnceWithinTheScheduleLine))
				{
					tmpStartDate = startDate;
					tmpEndDate = endDate;
				}
				
				break;
			}
			case OnceEffective:
			case OnceEffectiveWithinTheScheduleLine:
			{
				isEffective = 1;
				
				if (actionMultiplicityMode.equals(ActionMultiplicityMode.OnceEffectiveWithinTheScheduleLine))
				{
					tmpStartDate = startDate;
					tmpEndDate = endDate;
				}
				
				break;
			}
			// Non-promotion rows fall through to a lookup with no dates and no effectiveness flag.
			case OnceWithinPeriod:
			{
				if (entityId == EntityType.ConsumerPromotionDefinition.getValue())
				{
					return true;
				}
				
				break;
			}
			case OnceEffectiveWithinPeriod:
				isEffective = 1;
				break;
			case Multiple:
				return true;
			default:
				return false;		
		}
		
		// existsExecution returning true means an earlier execution matches, so another one is not
		// allowed.
		return !repository.existsExecution(actionMultiplicityMode, entityElementId, context.getOwnerPartyRoleId(), null,
				context.getCustomerPartyRoleId(), tmpStartDate, tmpEndDate, isEffective);
	}
	
	/**
	 * Maps a definition entity type to the repository of its executed entity (document, survey or
	 * consumer promotion), cast to IMultiplicitySupport; any other type throws a LibraryException
	 * with translated text.
	 */
	private IMultiplicitySupport getMultiplicitySupportRepository(int entityId) throws Exception
	{
		IMultiplicitySupport repository = null;
		EntityType entityType = EntityType.getType(entityId);
		
		switch (entityType) 
		{
			case DocumentDefinition:
				repository = (IMultiplicitySupport)RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
				break;
			case SurveyDefinition:
				repository = (IMultiplicitySupport)RepositoryFactory.getInstance().getEntityRepository(EntityType.Survey.getValue());
				break;
			case ConsumerPromotionDefinition:
				repository = (IMultiplicitySupport)RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotion.getValue());
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
						"ddb7c693-c705-4fef-be10-2edbd3ac3f99", "Brak definicji repozytorium dla tego rodzaju elementu kroku", ContextType.Error));
		}
		
		return repository;
	}
	
	/**
	 * Returns the integer value of app parameter 74 for this element id, or null when the
	 * parameter is missing or has no value.
	 */
	private Integer getStateToVerifyMandatory(Integer entityElementId) throws Exception
	{
		Integer appParameterid = null;
		
		AppParameterValueManager instance = AppParameterValueManager.getInstance();
		IAppParameterValue appParameterValue = instance.getAppParameterValue(Integer.valueOf(74), entityElementId);
		
		if(appParameterValue != null && appParameterValue.hasValue() == true)
			appParameterid = appParameterValue.getValueAsInt();
		
		return appParameterid;
	}
	
	/**
	 * Product catalog ids per document definition id, filled on first need by
	 * loadActivityDefinitionInfo and kept for the life of the instance.
	 */
	private SparseArray<List<Integer>> _availableProductCatalogByDocumentDefinition;
	
}
