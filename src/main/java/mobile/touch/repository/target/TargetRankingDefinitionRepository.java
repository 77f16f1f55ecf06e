/*
 * Loads a single target ranking definition from dbo_TargetRankingDefinition. find binds the given
 * identity into SelectQuery through the base class and reads just the first row. It maps that
 * row's columns by name through createIndexTable into a TargetRankingDefinition and marks it
 * Unchanged; when there is no row it returns null.
 */
package mobile.touch.repository.target;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.target.TargetRankingDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TargetRankingDefinitionRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String SelectQuery =
		"select TargetRankingDefinitionId, Name, OrgStructureLevelRankingScopeId, MeasureForSequenceId " +
		"from dbo_TargetRankingDefinition";
	
	
	public TargetRankingDefinitionRepository(RepositoryIdentity identity) throws Exception
	{	
		super(identity);
	}	
	

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		TargetRankingDefinition entity = null;
		
		// Only the first row becomes the entity, and the reader is closed whether or not a row was
		// found.
		if (reader.nextResult())
		{			
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			
			entity.setState(EntityState.Unchanged);				
		}

		reader.close();
		
		return entity;
	}
	
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		return null;
	} 
	
	
	/**
	 * The id and name are read with getNInt32 and getNString, and the other two ids with getInt32.
	 * The constructor takes its arguments in a different order from the columns (id,
	 * measure-for-sequence id, name, then scope id), so both must be kept in step when columns
	 * change.
	 */
	private TargetRankingDefinition createEntity(IDataReader reader, int[] indexTable)
	{
		Integer targetRankingDefinitionId = reader.getNInt32(indexTable[0]);
		String name = reader.getNString(indexTable[1]);
		Integer orgStructureLevelRankingScopeId = reader.getInt32(indexTable[2]);
		Integer measureForSequenceId = reader.getInt32(indexTable[3]);
		
		TargetRankingDefinition result = new TargetRankingDefinition(
			targetRankingDefinitionId, measureForSequenceId, name, orgStructureLevelRankingScopeId);
		
		return result;
	}
	

	/**
	 * Indexes 0 to 3 follow the SelectQuery column order, and createEntity reads them by position.
	 */
	private int[] createIndexTable(IDataReader reader)
	{		
		int[] result = new int[] {
			reader.getOrdinal("TargetRankingDefinitionId"),
			reader.getOrdinal("Name"),
			reader.getOrdinal("OrgStructureLevelRankingScopeId"),
			reader.getOrdinal("MeasureForSequenceId")
		};
		
		return result;
	}
}
