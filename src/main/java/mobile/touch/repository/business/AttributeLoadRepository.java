/*
 * Loads all attribute definitions returned by the configured attribute-load query into a map keyed
 * by attribute id. load fetches the query from the repository query provider and runs it on the
 * connector of the shared database manager. It then passes the open reader to createResult, which
 * resolves each column's ordinal once and turns every row into an AttributeData. load closes the
 * reader after the map has been built.
 */
package mobile.touch.repository.business;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.core.AttributeData;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class AttributeLoadRepository implements ILoadRepository<Map<Integer, AttributeData>> 
{

	@Override
	public Map<Integer, AttributeData> load(ILoadRepositoryParameter parameter) throws Exception
	{	
		// The SQL is not written inline here; it is looked up by the attribute-load repository
		// entry and turned into a single query below.
		RepositoryQueryInfo repositoryFactoryLoad = RepositoryQueryInfo.getInstance();
		RepositoryQuery repositoryQuery = repositoryFactoryLoad.getRepositoryQueryProvider().getQueryInfo(
				Repository.RepositoryAttributeLoad.getValue());
		
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
			
		DbManager manager = DataBaseManager.getInstance().getDbManager();
		
		IDbConnector dbConnector =  manager.getDbConnector();
		// The reader stays open while createResult walks every row through it, and load closes it
		// only after the map is complete.
		IDataReader reader = dbConnector.executeReader(dbQuery);
		
	
		Map<Integer, AttributeData> result = createResult(reader);
		
		reader.close();
		
		return result;
	}
	
	private Map<Integer, AttributeData> createResult(IDataReader reader)
	{
		Map<Integer, AttributeData> result = new HashMap<Integer, AttributeData>();
		// Ordinals are resolved once before the loop, so each row is then read by index rather
		// than by column name.
		int attributeIdIdx = reader.getOrdinal("AttributeId");
		int attributeValueTypeIdIdx = reader.getOrdinal("AttributeValueTypeId");
		int valuesFromEntityIdIdx = reader.getOrdinal("ValuesFromEntityId");
		int valuesFromEntityElementIdIdx = reader.getOrdinal("ValuesFromEntityElementId");
		int nameIdx = reader.getOrdinal("Name");
		int hierarchyIdx = reader.getOrdinal("HierarchyMultiplicity");
		int sortModeIdIdx = reader.getOrdinal("SortModeId");
		
		AttributeData attributeData;
		while(reader.read())
		{
			int attributeId = reader.getInt32(attributeIdIdx);
			int attributeValueTypeId = reader.getInt32(attributeValueTypeIdIdx);
			// The numeric type id is mapped to its AttributeValueType before the entry is built;
			// the other numeric columns are read with getNInt32 into Integer values and handed to
			// AttributeData unchanged.
			AttributeValueType attributeValueType = AttributeValueType.getType(attributeValueTypeId);
			Integer valuesFromEntityId = reader.getNInt32(valuesFromEntityIdIdx);
			Integer valuesFromEntityElementId = reader.getNInt32(valuesFromEntityElementIdIdx);
			String name = reader.getString(nameIdx);
			
			Integer hierarchyMultiplicity = reader.getNInt32(hierarchyIdx);
			Integer sortModeId = reader.getNInt32(sortModeIdIdx);
			
			attributeData = new AttributeData(attributeValueType, valuesFromEntityId, valuesFromEntityElementId, name, 
					hierarchyMultiplicity, sortModeId);
			// When two rows share an AttributeId, put keeps the later row and drops the earlier
			// one.
			result.put(attributeId, attributeData);
		}
		
		return result;
	}
}
