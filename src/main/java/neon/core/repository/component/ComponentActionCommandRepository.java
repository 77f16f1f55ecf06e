/*
 * Looks up the id of the frm_ComponentActionCommand row that links a command, a component and an
 * action type. The query runs on the connector taken from the shared DbManager when the repository
 * is constructed. createParameters binds the three ids to the named placeholders of the query
 * text.
 */
package neon.core.repository.component;

import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

public class ComponentActionCommandRepository  
{
	private static final String SelectComponentActionCommandIdQuery = "select cmpac.ComponentActionCommandId from frm_ComponentActionCommand cmpac where cmpac.CommandId = @CommandId and cmpac.ComponentId = @ComponentId and cmpac.ComponentActionTypeId = @ComponentActionTypeId";

	private IDbConnector _connector;
	
	public ComponentActionCommandRepository() throws Exception
	{
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	/**
	 * The three ids are bound as integer parameters, and the single scalar of the query is cast to
	 * Integer, so a scalar of any other type fails with ClassCastException.
	 */
	public Integer getComponentActionCommandId(Integer commandId, Integer componentId, Integer componentActionTypeId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameters = createParameters(commandId, componentId, componentActionTypeId);
		query.setQueryTemplate(SelectComponentActionCommandIdQuery);
		query.setParameterList(parameters);
		
		Integer componentActionCommandId = (Integer)_connector.executeScalar(query);
		
		return componentActionCommandId;
	}

	/**
	 * Each parameter name must match a placeholder in SelectComponentActionCommandIdQuery,
	 * including the @ prefix.
	 */
	private List<DbParameter> createParameters(Integer commandId, Integer componentId, Integer componentActionTypeId)
	{
		List<DbParameter> parameters = new ArrayList<DbParameter>();
		
		DbParameterSingleValue commandIdParam = new DbParameterSingleValue("@CommandId", DbType.Integer, commandId);
		parameters.add(commandIdParam);
		
		DbParameterSingleValue componentIdParam = new DbParameterSingleValue("@ComponentId", DbType.Integer, componentId);
		parameters.add(componentIdParam);
		
		DbParameterSingleValue componentActionTypeIdParam = new DbParameterSingleValue("@ComponentActionTypeId", DbType.Integer, componentActionTypeId);
		parameters.add(componentActionTypeIdParam);
		
		return parameters;
	}
}
