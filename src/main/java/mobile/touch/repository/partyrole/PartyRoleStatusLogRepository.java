/*
 * Writes party role status change records into the dbo_PartyRoleStatusLog table. The constructor
 * obtains one database connector from the shared DataBaseManager. InsertEntity uses that connector
 * to run a single parameterised insert inside its own transaction. createParams turns the log
 * entity's seven fields into named parameters that fill the placeholders of InsertQuery.
 */
package mobile.touch.repository.partyrole;

import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.partyrole.PartyRoleStatusLog;

public class PartyRoleStatusLogRepository 
{
	//region Constructor
	
	public PartyRoleStatusLogRepository() throws Exception
	{
		// The connector is fetched once here and reused by every InsertEntity call on this
		// instance.
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	//endregion
	
	//region Public Methods
	
	public void InsertEntity(PartyRoleStatusLog entity) throws Exception
	{
		try
		{
			_connector.beginTransaction();			
			
			DbExecuteSingleQuery sqlQuery = new DbExecuteSingleQuery();
			sqlQuery.setQueryTemplate(InsertQuery);
			List<DbParameter> sqlParamsList = createParams(entity);
			sqlQuery.setParameterList(sqlParamsList);
			_connector.executeNonQuery(sqlQuery);
			_connector.commitTransaction();
		}
		catch(Exception exception)
		{
			// Any exception in the try block, including one from beginTransaction, parameter
			// building or commit, triggers a rollback, and the original exception is then rethrown
			// to the caller.
			_connector.rollbackTransaction();
			throw exception;
		}
	}
	
	//endregion
	
	//region Private Methods
	
	private List<DbParameter> createParams(PartyRoleStatusLog entity)
	{
		// Parameter names must match the @-placeholders in InsertQuery exactly. The log id and
		// comment bind as text, the party role id, modifier id and both status ids as integers,
		// and the change date as a date-time.
		List<DbParameter> paramsList = new ArrayList<DbParameter>();
		DbParameterSingleValue param = null;

		param = new DbParameterSingleValue("@PartyRoleStatusLogId",
				DbType.Text, entity.getLogId());		
		paramsList.add(param);
		
		param = new DbParameterSingleValue("@PartyRoleId",
				DbType.Integer, entity.getPartyRoleId());		
		paramsList.add(param);
		
		param = new DbParameterSingleValue("@ChangeDate",
				DbType.DateTime, entity.getChangeDate());		
		paramsList.add(param);
		
		param = new DbParameterSingleValue("@ModifierPartyRoleId",
				DbType.Integer, entity.getModifierId());		
		paramsList.add(param);
		
		param = new DbParameterSingleValue("@InitialStatusId",
				DbType.Integer, entity.getInitialStatusId());		
		paramsList.add(param);
		
		param = new DbParameterSingleValue("@FinalStatusId",
				DbType.Integer, entity.getFinalStatusId());		
		paramsList.add(param);
		
		param = new DbParameterSingleValue("@Comment",
				DbType.Text, entity.getComment());		
		paramsList.add(param);
		
		return paramsList;
	}
	
	//endregion
	
	//region Private fields
	
	private static final String InsertQuery =
		"insert into " +			
			"\tdbo_PartyRoleStatusLog (" +
			"\t\tPartyRoleStatusLogId, " +
			"\t\tPartyRoleId, " +
			"\t\tChangeDate, " +
			"\t\tModifierPartyRoleId, " +
			"\t\tInitialStatusId, " +
			"\t\tFinalStatusId, " +
			"\t\tComment) " +
		"values " +			
		"\t\t(@PartyRoleStatusLogId, " +
		"\t\t@PartyRoleId, " +
		"\t\t@ChangeDate ," +
		"\t\t@ModifierPartyRoleId, " +
		"\t\t@InitialStatusId, " +
		"\t\t@FinalStatusId, " +
		"\t\t@Comment) ";
	
	/**
	 * Set only by the constructor; every transaction begun, committed or rolled back in
	 * InsertEntity goes through this one connector.
	 */
	private IDbConnector _connector = null;
	
	//endregion
}
