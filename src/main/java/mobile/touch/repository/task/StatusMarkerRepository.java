/*
 * Loads, for a status workflow definition, which status marker definitions are attached to each of
 * its statuses, by joining status markers to statuses and grouping the rows by StatusId.
 * getStatusMarkerList runs that load on every call and returns a single status's list, so nothing
 * is cached between calls.
 */
package mobile.touch.repository.task;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;

public class StatusMarkerRepository
{

	/**
	 * Returns one row per marker attached to a status of the given workflow; a status with no
	 * markers yields no rows.
	 */
	private final static String Query =
		"select "
		+ "\tsm.StatusId, "
		+ "\tsm.StatusMarkerDefinitionId "
		+ "from "
		+ "\tdbo_Status s inner join dbo_StatusMarker sm on sm.StatusId = s.StatusId "
		+ "where "
		+ "\ts.StatusWorkflowDefinitionId = @StatusWorkflowDefinitionId";

	/**
	 * Return StatusMarkerDefinition List that is attached to Status by statusId
	 * @param statusId
	 * @param workflowId
	 * @return StatusMarkerDefinition List
	 * @throws Exception 
	 */
	public List<StatusMarkerDefinition> getStatusMarkerList(Integer statusId, Integer workflowId) throws Exception
	{
		Map<Integer, List<StatusMarkerDefinition>> map;
		List<StatusMarkerDefinition> statusMarkerList;
		
		map = this.load(workflowId);
		// Null when the status has no markers or does not belong to the workflow.
		statusMarkerList = map.get(statusId);
		
		return statusMarkerList;
	};
	
	public Map<Integer, List<StatusMarkerDefinition>> load(int statusWorkflowDefinitionId) throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		dbQuery.setQueryTemplate(Query);
		dbQuery.addSingleParameter("@StatusWorkflowDefinitionId", DbType.Integer, statusWorkflowDefinitionId);
		
		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		
		IDataReader reader = dbConnector.executeReader(dbQuery);
		
		Map<Integer, List<StatusMarkerDefinition>> result = createResult(reader);
		
		//close reader
		reader.close();
		
		return result;
	}

	private Map<Integer, List<StatusMarkerDefinition>> createResult(IDataReader reader)
	{
		// Rows are grouped into lists keyed by StatusId, and each list keeps row order. For
		// example, rows (10, 1), (10, 2) and (11, 1) give 10 with two markers and 11 with one.
		Map<Integer, List<StatusMarkerDefinition>> result = new HashMap<Integer, List<StatusMarkerDefinition>>();
		
		// Column ordinals are resolved once, before the rows are read.
		int statusIdIdx = reader.getOrdinal("StatusId");
		int statusMarkerDefinitionIdIdx = reader.getOrdinal("StatusMarkerDefinitionId");
		
		while(reader.read())
		{
			int statusId = reader.getInt32(statusIdIdx);
			int statusMarkerDefinitionId = reader.getInt32(statusMarkerDefinitionIdIdx);
			
			// Each marker id becomes a StatusMarkerDefinition through getType before it is added
			// to its status's list.
			StatusMarkerDefinition statusMarkerDefinition =  StatusMarkerDefinition.getType(statusMarkerDefinitionId);
			
			List<StatusMarkerDefinition> markersList;
			
			if(result.containsKey(statusId))
			{
				markersList = result.get(statusId);
			}
			else
			{
				markersList = new ArrayList<StatusMarkerDefinition>();
				result.put(statusId, markersList);
			}
			
			markersList.add(statusMarkerDefinition);
		}
		return result;
	}
	
}
