/*
 * Loads the names of the use modes that apply to a given UseModeType, including modes whose
 * EntityId is null, which are returned for every type.
 */
package mobile.touch.repository.party;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.party.UseModeType;

public class UseModeLoadRepository
{
	/**
	 * The null branch adds the shared modes to those of the requested entity id.
	 */
	private static final String SelectUseNameQuery =
			"select " + 
			"\tName " +
			"from " +
			"\tdbo_UseMode " +
			"where " + 
			"\tEntityId = @EntityId " +
			"\tor EntityId is null";
	
	public List<String> findAllUseMode(UseModeType type) throws Exception
	{
		List<String> result = new ArrayList<String>();
		
		Integer useTypeId = type.getValue();
				
		List<DbParameterSingleValue> list = new ArrayList<DbParameterSingleValue>();
		DbParameterSingleValue entityIdParamValue = new DbParameterSingleValue("@EntityId", DbType.Integer, useTypeId);
		list.add(entityIdParamValue);
		
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		dbQuery.setQueryTemplate(SelectUseNameQuery);
		dbQuery.addParameterListWithValue(list);
		
		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);
		
		int useNameIdx = reader.getOrdinal("Name");
		
		while (reader.nextResult())
		{
			String useName = reader.getString(useNameIdx);
			result.add(useName);
		}
		
		reader.close();
		
		return result;
	}
}
