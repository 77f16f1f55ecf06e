/*
 * Reads the role definitions that belong to one activity context filter content definition.
 * findList binds the id as @ActivityContextFilterContentDefinitionId and runs the query on a
 * connector obtained from the DataBaseManager singleton. It maps each row to an
 * ActivityContextFilterRoleDefinition using ordinals resolved once by createIndexTable.
 */
package mobile.touch.repository;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.ActivityContextFilterRoleDefinition;

public class ActivityContextFilterRoleDefinitionRepository
{
	private static final String SelectListQuery;	
	
	
	static
	{
		SelectListQuery =
            "select ActivityContextFilterRoleDefinitionId, ActivityContextFilterContentDefinitionId, " +
            "PartyRoleTypeId from dbo_ActivityContextFilterRoleDefinition " +
            "where ActivityContextFilterContentDefinitionId = @ActivityContextFilterContentDefinitionId";
	}
	
	
	/**
	 * A null id skips the database entirely and yields an empty list. Otherwise rows come back in
	 * whatever order the query returns, since it has no order by.
	 */
	public List<ActivityContextFilterRoleDefinition> findList(
            Integer contextFilterContentDefinitionId
        ) throws Exception
	{
        List<ActivityContextFilterRoleDefinition> result =
                new ArrayList<ActivityContextFilterRoleDefinition>();
		
		if (contextFilterContentDefinitionId != null)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			DbParameterSingleValue identifier = new DbParameterSingleValue(
				"@ActivityContextFilterContentDefinitionId", DbType.Integer, contextFilterContentDefinitionId);
			parameterList.add(identifier);

            query.setQueryTemplate(SelectListQuery);
			query.setParameterList(parameterList);
			
	    	// The connector is fetched on each call, and only after the null check has passed.
	    	DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector connector = dbManager.getDbConnector();
			IDataReader reader = connector.executeReader(query);
			try
			{
			
			// Index order is 0 role definition id, 1 content definition id, 2 role type, and it
			// must match the reads below.
			int[] idx = createIndexTable(reader);
			
			while (reader.nextResult())
			{
                Integer activityContextFilterRoleDefinitionId = reader.getInt32(idx[0]);
                Integer activityContextFilterContentDefinitionId = reader.getInt32(idx[1]);
				Integer partyRoleTypeId = reader.getInt32(idx[2]);
                
                ActivityContextFilterRoleDefinition entity =
						new ActivityContextFilterRoleDefinition(activityContextFilterRoleDefinitionId,
						activityContextFilterContentDefinitionId, partyRoleTypeId);
						
				result.add(entity);
			}
					
			}
			finally
			{
				// Closed in finally so that an exception while mapping rows still releases the
				// reader.
				reader.close();
			}
            
            return result;
		}
		
		return result;
	}
	
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[] {
			reader.getOrdinal("ActivityContextFilterRoleDefinitionId"),
			reader.getOrdinal("ActivityContextFilterContentDefinitionId"),
			reader.getOrdinal("PartyRoleTypeId")
		};
		
		return result;
	}
}
