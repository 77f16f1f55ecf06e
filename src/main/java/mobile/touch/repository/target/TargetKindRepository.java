/*
 * Loads one target kind from dbo_TargetKind into a TargetKind entity. find(EntityIdentity) lets
 * the base class's bindParameters combine SelectQuery with the identity and fill the parameter
 * list, runs a reader, maps only the first row through createIndexTable and createEntity, and
 * marks the entity Unchanged. The integer overload wraps the id in a TargetKindId identity and
 * delegates to it.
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

import mobile.touch.domain.entity.target.TargetKind;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TargetKindRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{		
	private static final String SelectQuery =
		"select \n"
			+ "Name, \n"
			+ "TargetKindId, \n"
			+ "TargetStereotypeId \n"
			+ "from \n"
			+ "dbo_TargetKind\n";
	
	
	public TargetKindRepository(RepositoryIdentity identity) throws Exception
	{	
		super(identity);
	}	
	
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// bindParameters fills parameterList while it builds the text, so the list must be set on
		// the query together with the returned template.
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		TargetKind entity = null;
		
		// Only the first row is read; when there is no row the method returns null.
		if (reader.nextResult())
		{			
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			
			// Marked Unchanged because it matches what was just read from the database.
			entity.setState(EntityState.Unchanged);				
		}

		reader.close();
		
		return entity;
	}
	

	/**
	 * additionalElementId is ignored; only targetKindId forms the identity.
	 */
	@Override
	public TargetKind find(Integer targetKindId,
		Integer additionalElementId) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("TargetKindId", targetKindId);
		
		return (TargetKind)this.find(entityIdentity);
	}
	

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		return null;
	}
	
	
	private TargetKind createEntity(IDataReader reader, int[] indexTable)
	{
		String name = reader.getString(indexTable[0]);
		Integer targetKindId = reader.getInt32(indexTable[1]);
		Integer targetStereotypeId = reader.getInt32(indexTable[2]);

		TargetKind result = new TargetKind();
		result.setName(name);
		result.setTargetKindId(targetKindId);
		result.setTargetStereotypeId(targetStereotypeId);
		
		return result;
	}
	
	
	/**
	 * Ordinals are looked up by column name, and their order here is the order createEntity reads:
	 * 0 Name, 1 TargetKindId, 2 TargetStereotypeId.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[] {
			reader.getOrdinal("Name"), 
			reader.getOrdinal("TargetKindId"),
			reader.getOrdinal("TargetStereotypeId")
		};
		
		return result;
	}
	
	
}
