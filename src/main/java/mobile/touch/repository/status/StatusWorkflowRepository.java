/*
 * Chooses a status id inside a status workflow by running one of three SQL queries through a
 * single database connector and returning the first row whose availability rules pass.
 * getFirstStatusId finds a starting status of a workflow definition that carries a given marker,
 * optionally also a second marker. getNextStatusId finds a successor of a given status. Each query
 * keeps only rows whose permission role is unassigned or assigned to the current user. Each
 * candidate row is checked by a RulesChecker built on the context entity, and the first row that
 * passes wins.
 */
package mobile.touch.repository.status;

import zallatia.common.ApplicationContext;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.rules.RulesChecker;

public class StatusWorkflowRepository
{
  private final static String SelectFirstStatusForStatusMarkerDefinitionId
      = "select "
      + "	s.StatusId, "
      + "	s.AvailabilityRuleSetId as AvailabilityRuleSetId from dbo_Status s "
      + "	join dbo_StatusMarker sm on s.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = @StatusMarkerDefinitionId "
      + "	left outer join dbo_StatusMarker sm2 on s.StatusId = sm2.StatusId and sm2.StatusMarkerDefinitionId = @SecondStatusMarkerDefinitionId "
      + "	left join dbo_StatusWorkflow sw on sw.StatusWorkflowDefinitionId = s.StatusWorkflowDefinitionId "
      + "	left outer join dbo_StatusWorkflowPermission swp on swp.StatusWorkflowId = sw.StatusWorkflowId "
      + "	left outer join dbo_UserRoleAssignment ura on ura.UserRoleId = swp.UserRoleId "
      + "where "
      + "	s.StatusWorkflowDefinitionId = @StatusWorkflowDefinitionId and (ura.PartyRoleId is null or ura.PartyRoleId = @UserId) "
      + "	and "
      + "	( "
      + "		@SecondStatusMarkerDefinitionId is null "
      + "		or "
      + "		( "
      + "			@SecondStatusMarkerDefinitionId is not null "
      + "			and "
      + "			sm2.StatusMarkerId is not null "
      + "		) "
      + "	) "
      + "order by "
      + "	sm.StatusMarkerDefinitionId desc, s.StatusId asc ";

  private final static String SelectNextStatusForStatusWorkflowDefinitionId
      = "select distinct "
      + "	case when sm.StatusId = sw.DestinationStatusId "
      + "		then sw.DestinationStatusId "
      + "		else s2.StatusId "
      + "	end as StatusId , "
      + "	case when sm.StatusId = sw.DestinationStatusId "
      + "		then s3.AvailabilityRuleSetId "
      + "		else s2.AvailabilityRuleSetId "
      + "	end as AvailabilityRuleSetId, "
      + "	case when sm.StatusId = sw.DestinationStatusId "
      + "		then sw.RuleSetId "
      + "		else null "
      + "	end as AvailabilityRuleSetIdWorkflow "
      + "from dbo_Status s "
      + "	left join dbo_StatusWorkflow sw on s.StatusWorkflowDefinitionId = sw.StatusWorkflowDefinitionId and sw.SourceStatusId = s.StatusId "
      + "	left join dbo_Status s2 on s.StatusWorkflowDefinitionId = s2.StatusWorkflowDefinitionId and s2.StatusId <> s.StatusId "
      + "	inner join dbo_StatusMarker sm on (sm.StatusId = sw.DestinationStatusId OR sm.StatusId = s2.StatusId) and sm.StatusMarkerDefinitionId = @StatusMarkerDefinitionId "
      + "	left outer join dbo_Status s3 on sm.StatusId = sw.DestinationStatusId and s3.StatusId = sw.DestinationStatusId "
      + "	left outer join dbo_StatusWorkflowPermission swp on swp.StatusWorkflowId = sw.StatusWorkflowId "
      + "	left outer join dbo_UserRoleAssignment ura on ura.UserRoleId = swp.UserRoleId "
      + "where "
      + "	s.StatusId = @StatusId "
      + "	and "
      + "	(ura.PartyRoleId is null or ura.PartyRoleId = @UserId)";

  private final static String SelectExaclyNextStatusForStatusWorkflowDefinitionId
      = "select distinct "
      + "	s2.StatusId as StatusId, "
      + "	s2.AvailabilityRuleSetId as AvailabilityRuleSetId, "
      + "	sw.RuleSetId as AvailabilityRuleSetIdWorkflow "
      + "from dbo_Status s "
      + "	left join dbo_StatusWorkflow sw on s.StatusWorkflowDefinitionId = sw.StatusWorkflowDefinitionId and sw.SourceStatusId = s.StatusId "
      + "	left join dbo_Status s2 on s.StatusWorkflowDefinitionId = s2.StatusWorkflowDefinitionId and s2.StatusId = sw.DestinationStatusId "
      + "	inner join dbo_StatusMarker sm on sm.StatusId = s2.StatusId and sm.StatusMarkerDefinitionId = @StatusMarkerDefinitionId "
      + "	left outer join dbo_StatusWorkflowPermission swp on swp.StatusWorkflowId = sw.StatusWorkflowId "
      + "	left outer join dbo_UserRoleAssignment ura on ura.UserRoleId = swp.UserRoleId "
      + "where "
      + "	s.StatusId = @StatusId "
      + "	and (ura.PartyRoleId is null or ura.PartyRoleId = @UserId)";

  /**
   * Set once in the constructor and used by every query method.
   */
  private IDbConnector _connector;


  public StatusWorkflowRepository() throws Exception
  {
    _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
  }

  /**
   * Tries with both markers first, then retries with the first marker alone. For example, with
   * second marker 7, if no status carrying both markers passes its rules, the retry accepts any
   * status with the first marker.
   */
  public Integer getFirstStatusId(Object contextEntity, int statusWorkflowDefinitionId, int statusMarkerDefinitionId, Integer secondStatusMarkerDefinitionId) throws LibraryException
  {
    Integer result = this.findFirstStatusId(contextEntity, statusWorkflowDefinitionId, statusMarkerDefinitionId, secondStatusMarkerDefinitionId);

    // Null covers both no matching rows and rows that all failed their rules.
    if (result == null)
    {
      result = this.findFirstStatusId(contextEntity, statusWorkflowDefinitionId, statusMarkerDefinitionId, null);
    }

    return result;
  }

  public Integer getFirstStatusId(Object contextEntity, int statusWorkflowDefinitionId, int statusMarkerDefinitionId) throws LibraryException
  {
    Integer result = this.findFirstStatusId(contextEntity, statusWorkflowDefinitionId, statusMarkerDefinitionId, null);

    return result;
  }

  /**
   * Same as the four-argument overload with exactlyNext false, so any marked status of the
   * workflow may be returned, not only direct transition targets.
   */
  public Integer getNextStatusId(Object contextEntity, int currentStatusId, int statusMarkerDefinitionId) throws LibraryException
  {
    return this.getNextStatusId(contextEntity, currentStatusId, statusMarkerDefinitionId, false);
  }

  public Integer getNextStatusId(Object contextEntity, int currentStatusId, int statusMarkerDefinitionId, boolean exactlyNext) throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue statusIdParam = createParameter("@StatusId", DbType.Integer, currentStatusId);
    parameterList.add(statusIdParam);

    DbParameterSingleValue statusMarkerDefinitionIdParam = createParameter("@StatusMarkerDefinitionId", DbType.Integer, statusMarkerDefinitionId);
    parameterList.add(statusMarkerDefinitionIdParam);

    // Current user id, matched against ura.PartyRoleId in the query's permission filter.
    int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
    DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
    parameterList.add(userIdParam);

    query.setQueryTemplate(exactlyNext ? SelectExaclyNextStatusForStatusWorkflowDefinitionId : SelectNextStatusForStatusWorkflowDefinitionId);
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);

    // Each query call builds its own checker, so rule results are evaluated against this call's
    // context entity.
    RulesChecker rulesChecker = new RulesChecker(contextEntity);
    Integer resultStatusId = null;

    // The loop stops at the first row whose rules pass; later rows are not read. It returns null
    // if the reader runs out first.
    while (reader.nextResult() && resultStatusId == null)
    {
      Integer statusId = reader.getInt32(0);
      Integer availabilityRuleSetId = reader.getNInt32(1);
      Integer availabilityRuleSetIdWorkflow = reader.getNInt32(2);

      // Either rule set id may be null; the checker receives the two nullable values together, so
      // both the status rule set and the transition rule set take part.
      boolean isValid = rulesChecker.getRulesResult(availabilityRuleSetId, availabilityRuleSetIdWorkflow);

      if (isValid)
      {
        resultStatusId = statusId;
      }

    }

    reader.close();
    // Clears the checker's result cache after the reader is closed and before the result is
    // returned.
    rulesChecker.clearRulesResultCache();

    return resultStatusId;
  }

  /**
   * Builds a one-value named parameter; the value may be null, which the first-status query relies
   * on to switch off its second-marker filter.
   */
  private DbParameterSingleValue createParameter(String name, DbType type, Object value)
  {
    DbParameterSingleValue parameter = new DbParameterSingleValue();
    parameter.setName(name);
    parameter.setType(type);
    parameter.addValue(value);
    return parameter;
  }

  /**
   * Runs the first-status query with the four parameters and returns the lowest StatusId whose
   * single availability rule set passes, or null.
   */
  private Integer findFirstStatusId(Object contextEntity, int statusWorkflowDefinitionId, int statusMarkerDefinitionId, Integer secondStatusMarkerDefinitionId) throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue statusWorkflowDefinitionIdParam = createParameter("@StatusWorkflowDefinitionId", DbType.Integer, statusWorkflowDefinitionId);
    parameterList.add(statusWorkflowDefinitionIdParam);

    DbParameterSingleValue statusMarkerDefinitionIdParam = createParameter("@StatusMarkerDefinitionId", DbType.Integer, statusMarkerDefinitionId);
    parameterList.add(statusMarkerDefinitionIdParam);

    // A null value here makes "@SecondStatusMarkerDefinitionId is null" true in the query, so sm2
    // is not required.
    DbParameterSingleValue secondStatusMarkerDefinitionIdParam = createParameter("@SecondStatusMarkerDefinitionId", DbType.Integer, secondStatusMarkerDefinitionId);
    parameterList.add(secondStatusMarkerDefinitionIdParam);

    int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
    DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
    parameterList.add(userIdParam);

    query.setQueryTemplate(SelectFirstStatusForStatusMarkerDefinitionId);
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);
    Integer resultStatusId = null;
    RulesChecker rulesChecker = new RulesChecker(contextEntity);

    // Rows arrive ordered by StatusId ascending, so among statuses that pass their rules the
    // lowest id is returned.
    while (reader.nextResult() && resultStatusId == null)
    {

      // StatusId is read as a plain integer while the rule set id uses the nullable reader, since
      // a status may have no availability rule set.
      Integer statusId = reader.getInt32(0);
      Integer availabilityRuleSetId = reader.getNInt32(1);
      // Only the status's own rule set is checked; this query has no transition rule set column.
      boolean isValid = rulesChecker.getRulesResult(availabilityRuleSetId);

      if (isValid)
      {
        resultStatusId = statusId;
      }
    }

    reader.close();

    return resultStatusId;
  }
}
