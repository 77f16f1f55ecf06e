/*
 * Reads parameter definition level rows from dbo_ParameterDefinitionLevel and turns each into a
 * ParameterDefinitionLevel. Both lookups share one SQL template: getAllParameterDefinitionLevels
 * cuts off its where clause to read every row into a map keyed by level id, while
 * getParameterDefinitionLevel binds the id to read one. Each lookup opens a reader from the shared
 * DbManager connector, maps rows through fillResult, and closes the reader in a finally block,
 * even when mapping throws.
 */
package mobile.touch.repository.appparameter;

import android.annotation.SuppressLint;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.appparameter.ParameterDefinitionLevel;
import mobile.touch.domain.entity.appparameter.ParameterDefinitionLevelType;

public class ParameterDefinitionLevelRepository 
{

	/**
	 * The where clause must stay last and hold the first occurrence of the text "where".
	 * getAllParameterDefinitionLevels cuts the template at indexOf("where"), so that word
	 * appearing earlier, in a column or table name, would cut the select short.
	 */
	private static final String SelectQuery = "select pdl.ParameterDefinitionLevelId, " +
			"pdl.ParameterDefinitionLevelTypeId, pdl.EntityElementId, pdl.FeatureEntityId," +
			" pdl.FeatureEntityElementId, pdl.Priority " +
			"from dbo_ParameterDefinitionLevel pdl " +
			"where pdl.ParameterDefinitionLevelId = @ParameterDefinitionLevelId ";

	public ParameterDefinitionLevelRepository() 
	{
		
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, ParameterDefinitionLevel> getAllParameterDefinitionLevels() throws Exception 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		// The substring keeps everything up to the start of the where clause, ending in "from
		// dbo_ParameterDefinitionLevel pdl ". No @ParameterDefinitionLevelId parameter is then
		// needed.
		int whereStart = SelectQuery.indexOf("where");
		String queryWithoutWhere = SelectQuery.substring(0,whereStart); 
		query.setQueryTemplate(queryWithoutWhere);

		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();

		IDataReader reader = connector.executeReader(query);
		Map<Integer, ParameterDefinitionLevel> parameterDefinitionLevels = new HashMap<Integer, ParameterDefinitionLevel>();
		try
		{

		while (reader.nextResult()) 
		{
			ParameterDefinitionLevel parameterDefinitionLevel = fillResult(reader);
			// The key is taken from the row's own id, so if two rows share an id, only the last
			// one read stays in the map.
			parameterDefinitionLevels.put(parameterDefinitionLevel.getParameterDefinitionLevelId(), parameterDefinitionLevel);
		}

		}
		finally
		{
			reader.close();
		}

		return parameterDefinitionLevels;
	}
	
	public ParameterDefinitionLevel getParameterDefinitionLevel(Integer parameterDefionitionLevelId)
	throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// Binds the requested id as an integer to the @ParameterDefinitionLevelId placeholder in
		// the where clause of SelectQuery.
		DbParameterSingleValue contextEntityElementIdParam = new DbParameterSingleValue(
				"@ParameterDefinitionLevelId", DbType.Integer, parameterDefionitionLevelId);
		parameterList.add(contextEntityElementIdParam);

		query.setQueryTemplate(SelectQuery);
		query.setParameterList(parameterList);

		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();

		IDataReader reader = connector.executeReader(query);
		ParameterDefinitionLevel parameterDefinitionLevel = null;
		try
		{

		// Reads every returned row and keeps the last one. With no match, the method returns null.
		while (reader.nextResult()) 
		{
			parameterDefinitionLevel = fillResult(reader);
		}

		}
		finally
		{
			reader.close();
		}
		return parameterDefinitionLevel;
	}

	/**
	 * Maps the reader's current row. Ordinals are looked up by column name on each call, so the
	 * column order in SelectQuery does not matter.
	 */
	private ParameterDefinitionLevel fillResult(IDataReader reader) 
	{
		int parameterDefinitionLevelIdIdx = reader.getOrdinal("ParameterDefinitionLevelId");
		int parameterDefinitionLevelTypeIdIdx = reader.getOrdinal("ParameterDefinitionLevelTypeId");
		int entityElementIdIdx = reader.getOrdinal("EntityElementId");
		int featureEntityIdIdx = reader.getOrdinal("FeatureEntityId");
		int featureEntityElementIdIdx = reader.getOrdinal("FeatureEntityElementId");
		int priorityIdx = reader.getOrdinal("Priority");
		
		// Only the id is read with getInt32; the other five columns are read with getNInt32 into
		// Integer values.
		Integer parameterDefionitionLevelId = reader.getInt32(parameterDefinitionLevelIdIdx);
		Integer parameterDefinitionLevelTypeId = reader.getNInt32(parameterDefinitionLevelTypeIdIdx);
		Integer entityElementId = reader.getNInt32(entityElementIdIdx);
		Integer featureEntityId = reader.getNInt32(featureEntityIdIdx);
		Integer featureEntityElementId = reader.getNInt32(featureEntityElementIdIdx);
		Integer priority = reader.getNInt32(priorityIdx);

		ParameterDefinitionLevel parameterDefinitionLevel = 
				new ParameterDefinitionLevel(parameterDefionitionLevelId);
		// The raw type id is converted through ParameterDefinitionLevelType.getType before it is
		// stored.
		parameterDefinitionLevel.setParameterDefinitionLevelTypeId(ParameterDefinitionLevelType.getType(parameterDefinitionLevelTypeId));
		parameterDefinitionLevel.setEntityElementId(entityElementId);
		parameterDefinitionLevel.setFeatureEntityId(featureEntityId);
		parameterDefinitionLevel.setFeatureEntityElementId(featureEntityElementId);
		parameterDefinitionLevel.setPriority(priority);

		return parameterDefinitionLevel;
	}

}
