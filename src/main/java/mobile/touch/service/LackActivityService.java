/*
 * Builds a QueryHook that adds SQL join text, where-clause text and an optional column value, so a
 * query over party roles aliased pr keeps only those with or without a kind of activity within a
 * number of days. createQueryHook reads seven positional parameters and picks one or two left-join
 * subquery templates by the kind value. It fills the #DAY#, #ACTIVITYTYPEVALUE# and
 * #PromotionType# placeholders by string replacement and adds one pr condition per join. The
 * availability id is kept in a static field that the getter returns, so the getter reflects the
 * most recent createQueryHook call from any caller.
 */
package mobile.touch.service;

import android.annotation.SuppressLint;

import java.util.LinkedHashMap;

import mobile.touch.domain.EntityType;

import neon.core.QueryHook;

public class LackActivityService
{
	/**
	 * Shared by every caller and overwritten on each createQueryHook call, even when that call
	 * adds no join.
	 */
	private static Integer _activityTypeActionDefinitionAvailabilityIdValue;
	
	/**
	 * Lists distinct customer party roles whose communication was initiated from #DAY# days ago
	 * through today in a status marked 2 or 4 but not 8, or is still planned from today on, with
	 * no initiation date and a status marked 1 or 23. Because the type value is inserted as text,
	 * a null type becomes the literal null, and ifnull(null, c1.CommunicationDefinitionId) then
	 * matches any definition.
	 */
	private static final String CommunicationLeftJoin = " left outer join (select distinct c1.CustomerPartyRoleId as PartyRoleId from dbo_Communication c1 where \n" +
			"( ( date(c1.DateInitiated) between date('now', '-#DAY# day') and date('now') and c1.CommunicationStatusId not in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId = 8) and c1.CommunicationStatusId in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (2,4) ) ) \n" +
			"or ( c1.CommunicationStatusId in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (1,23) ) and c1.DateInitiated is null and date(c1.DatePlannedStart) >= date('now') ) ) and c1.CommunicationDefinitionId = ifnull(#ACTIVITYTYPEVALUE#, c1.CommunicationDefinitionId) ) c on pr.PartyRoleId = c.PartyRoleId \n";
	
	/**
	 * Same shape as the communication join, but the task date is the first non-null of
	 * DateResolvedStart, DatePlannedStart and DateActivityStart, and statuses marked 8 or 3 are
	 * excluded.
	 */
	private static final String TaskLeftJoin = " left outer join (select distinct t1.CustomerPartyRoleId as PartyRoleId from dbo_Task t1 where \n" +
			"( ( date(ifnull(ifnull(DateResolvedStart, DatePlannedStart), DateActivityStart)) between date('now', '-#DAY# day') and date('now') and t1.TaskStatusId not in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (8,3) ) and t1.TaskStatusId in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (2,4) ) ) \n" +
			"or ( t1.TaskStatusId in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (1,23) ) and date(ifnull(ifnull(DateResolvedStart, DatePlannedStart), DateActivityStart)) >= date('now') ) ) and t1.TaskDefinitionId = ifnull(#ACTIVITYTYPEVALUE#, t1.TaskDefinitionId) ) tsk on pr.PartyRoleId = tsk.PartyRoleId \n";
	
	/**
	 * Maps documents to party roles through the client party summary and keeps those created
	 * within the day window whose status is not marked 8 or 17.
	 */
	private static final String DocumentyLeftJoin = " left outer join (select distinct ps.PartyRoleId as PartyRoleId from dbo_Document doc1 inner join dbo_PartySummary ps on ps.PartySummaryId = doc1.ClientPartySummaryId where date(doc1.CreateDate) between date('now', '-#DAY# day') and date('now') and doc1.StatusId not in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (8,17) ) and doc1.DocumentDefinitionId = ifnull(#ACTIVITYTYPEVALUE#, doc1.DocumentDefinitionId) ) doc on pr.PartyRoleId = doc.PartyRoleId ";

	/**
	 * Like the document join but limited to documents carrying a sales promotion whose definition
	 * has the #PromotionType# type; only status marker 17 is excluded.
	 */
	private static final String SalesPromotionLeftJoin = " left outer join (select distinct ps.PartyRoleId as PartyRoleId from dbo_Document doc1 inner join dbo_SalesPromotion sp1 on sp1.DocumentId = doc1.DocumentId inner join dbo_PartySummary ps on ps.PartySummaryId = doc1.ClientPartySummaryId inner join dbo_SalesPromotionDefinition spd1 on spd1.SalesPromotionDefinitionId = sp1.SalesPromotionDefinitionId where date(doc1.CreateDate) between date('now', '-#DAY# day') and date('now') and doc1.StatusId not in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (17) ) and sp1.SalesPromotionDefinitionId = ifnull(#ACTIVITYTYPEVALUE#, sp1.SalesPromotionDefinitionId) and spd1.SalesPromotionTypeId = #PromotionType# )sp on pr.PartyRoleId = sp.PartyRoleId";

	/**
	 * Consumer promotions created within the window, filtered by definition and by promotion type,
	 * excluding statuses marked 8 or 17.
	 */
	private static final String ConsumerPromotionLeftJoin = " left outer join (select distinct cp1.ClientPartyRoleId as PartyRoleId from dbo_ConsumerPromotion cp1 where date(cp1.CreateDate) between date('now', '-#DAY# day') and date('now') and cp1.StatusId not in (select sm.StatusId from dbo_StatusMarker sm where sm.StatusMarkerDefinitionId in (8,17) ) and cp1.ConsumerPromotionDefinitionId = ifnull(#ACTIVITYTYPEVALUE#, cp1.ConsumerPromotionDefinitionId) and cp1.ConsumerPromotionTypeId = #PromotionType# ) cp on pr.PartyRoleId = cp.PartyRoleId ";
	
	/**
	 * Surveys created within the window; unlike the other joins, no status is filtered.
	 */
	private static final String SurveyLeftJoin = " left outer join (select distinct sur1.ClientPartyRoleId as PartyRoleId from dbo_Survey sur1 where date(sur1.CreateDate) between date('now', '-#DAY# day') and date('now') and sur1.SurveyDefinitionId = ifnull(#ACTIVITYTYPEVALUE#, sur1.SurveyDefinitionId) ) sur on pr.PartyRoleId = sur.PartyRoleId ";
	

	/**
	 * The parameters array must hold at least seven entries in the order read below. When the kind
	 * or the day count is null, the returned hook has empty join and where text and no columns.
	 */
	@SuppressLint("DefaultLocale")
	public static QueryHook createQueryHook(Integer[] parameters, boolean addActionDefinitionAvailabilityIdColumn)
	{
		Integer kindValue = parameters[0];
		Integer activityTypeValue = parameters[1];
		Integer activityTypeEntityIdValue = parameters[2];
		// Stored before the null check, so getActivityTypeActionDefinitionAvailabilityIdValue sees
		// it even when no filter is built.
		_activityTypeActionDefinitionAvailabilityIdValue = parameters[3];
		Integer countDayValue = parameters[4];
		Integer promotionTypeId = parameters[5];
		Integer filterTypeId = parameters[6];
		String activityTypeActionDefinitionAvailability = null;
		
		LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
		
		StringBuilder joinClauseBuilder = new StringBuilder();
		StringBuilder whereClauseBuilder = new StringBuilder();
		
		QueryHook result;
		if (kindValue != null && countDayValue != null)
		{
			if (_activityTypeActionDefinitionAvailabilityIdValue == null)
			{
				// The text null is used so that the column value becomes the SQL literal null.
				activityTypeActionDefinitionAvailability = "null"; 
			}
			else
			{
				activityTypeActionDefinitionAvailability = _activityTypeActionDefinitionAvailabilityIdValue.toString();
			}
						
			// Kind values other than 1 to 5 leave both builders empty.
			switch (kindValue)
			{
				case 1:
					// With no entity id, both the communication and the task joins are added.
					if ((activityTypeEntityIdValue != null && activityTypeEntityIdValue.equals(EntityType.CommunicationDefinition.getValue())) || activityTypeEntityIdValue == null)
					{
						joinClauseBuilder.
							append(CommunicationLeftJoin.replace("#DAY#", String.valueOf(countDayValue)).replace("#ACTIVITYTYPEVALUE#", String.valueOf(activityTypeValue)));
						// filterTypeId is unboxed here and at the final flip, so it must be
						// non-null whenever a kind and a day count are given.
						if(filterTypeId == 2 && activityTypeEntityIdValue == null)
						{
							// This opens a parenthesis that the task branch closes with or, so
							// both conditions become one group; it is used only when both joins
							// are added.
							whereClauseBuilder.append(" and ( pr.PartyRoleId <> ifnull(c.PartyRoleId, 0) ");
						}
						else
						{
							// A party role with no matching row gets null from the left join,
							// which ifnull turns into 0 for the comparison.
							whereClauseBuilder.append(" and pr.PartyRoleId <> ifnull(c.PartyRoleId, 0) ");
						}
					}
					if ((activityTypeEntityIdValue != null && activityTypeEntityIdValue.equals(EntityType.TaskDefinition.getValue())) || activityTypeEntityIdValue == null)
					{
						joinClauseBuilder.
							append(TaskLeftJoin.replace("#DAY#", String.valueOf(countDayValue)).replace("#ACTIVITYTYPEVALUE#", String.valueOf(activityTypeValue)));
						if(filterTypeId == 2 && activityTypeEntityIdValue == null)
						{
							whereClauseBuilder.append(" or pr.PartyRoleId <> ifnull(tsk.PartyRoleId, 0) ) ");
						}
						else
						{
							whereClauseBuilder.append(" and pr.PartyRoleId <> ifnull(tsk.PartyRoleId, 0) ");
						}
					}
					
					break;
					
				case 2:
					
					joinClauseBuilder.
						append(SurveyLeftJoin.replace("#DAY#", String.valueOf(countDayValue)).replace("#ACTIVITYTYPEVALUE#", String.valueOf(activityTypeValue)));
					whereClauseBuilder.append(" and pr.PartyRoleId <> ifnull(sur.PartyRoleId, 0) ");
					
					break;
					
				case 3:
					
					joinClauseBuilder.
						append(DocumentyLeftJoin.replace("#DAY#", String.valueOf(countDayValue)).replace("#ACTIVITYTYPEVALUE#", String.valueOf(activityTypeValue)));
					whereClauseBuilder.append(" and pr.PartyRoleId <> ifnull(doc.PartyRoleId, 0) ");
					
					break;
					
				case 4:
					
					joinClauseBuilder.
						append(SalesPromotionLeftJoin.replace("#DAY#", String.valueOf(countDayValue)).replace("#ACTIVITYTYPEVALUE#", String.valueOf(activityTypeValue)).replace("#PromotionType#", String.valueOf(promotionTypeId)));
					whereClauseBuilder.append(" and pr.PartyRoleId <> ifnull(sp.PartyRoleId, 0) ");
					
					break;
				case 5:
						
					joinClauseBuilder.
						append(ConsumerPromotionLeftJoin.replace("#DAY#", String.valueOf(countDayValue)).replace("#ACTIVITYTYPEVALUE#", String.valueOf(activityTypeValue)).replace("#PromotionType#", String.valueOf(promotionTypeId)));
					whereClauseBuilder.append(" and pr.PartyRoleId <> ifnull(cp.PartyRoleId, 0) ");
						
					break;
			}
			
			if(addActionDefinitionAvailabilityIdColumn)
			{
				columnList.put("ActionDefinitionAvailabilityId", activityTypeActionDefinitionAvailability);
			}
			
			if(filterTypeId == 2)
			{
				// With filter type 2, for example " and pr.PartyRoleId <> ifnull(sur.PartyRoleId,
				// 0) " becomes " and pr.PartyRoleId = ifnull(sur.PartyRoleId, 0) ", so only roles
				// with the activity remain. With no entity id, the grouped form becomes ( c match
				// or tsk match ).
				String newWhereClause = whereClauseBuilder.toString().replace(" <> ", " = ");
				whereClauseBuilder = new StringBuilder(newWhereClause);
			}
		}
		
		
		// Built even when nothing was added, so callers always receive a hook.
		result = new QueryHook(joinClauseBuilder.toString(), whereClauseBuilder.toString(), columnList);
		
		return result;
	}
	
	/**
	 * Returns whatever the latest createQueryHook call stored, or null before any call.
	 */
	public static Integer getActivityTypeActionDefinitionAvailabilityIdValue()
	{
		return _activityTypeActionDefinitionAvailabilityIdValue;
	}
}
