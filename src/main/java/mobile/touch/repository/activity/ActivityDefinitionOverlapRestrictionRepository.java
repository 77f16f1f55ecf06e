/*
 * Reads every overlap restriction between pairs of entity elements into a nested lookup. The outer
 * key is an entity id, then its element id, then the other entity id, which maps to a list of that
 * entity's element ids. getAllDefinitions runs one query through the inherited connector and
 * records each row in both directions through putDefinition. A lookup that starts from either side
 * of a pair therefore finds the other side.
 */
package mobile.touch.repository.activity;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ActivityDefinitionOverlapRestrictionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String SelectAllQuery = "select Entity1Id, Entity1ElementId, Entity2Id, Entity2ElementId from dbo_ActivityDefinitionOverlapRestriction order by Entity1Id, Entity1ElementId, Entity2Id, Entity2ElementId";

	public ActivityDefinitionOverlapRestrictionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		return null;
	}

	public Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> getAllDefinitions() throws LibraryException
	{
		// The result is keyed from the outside in: entity id, its element id, the partner entity
		// id, then the partner element ids. An empty table gives an empty map.
		Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> result = new HashMap<Integer, Map<Integer, Map<Integer, List<Integer>>>>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		query.setQueryTemplate(SelectAllQuery);
		// The query has no parameters, but an empty list is still set on it.
		query.setParameterList(parameterList);

		IDataReader dataReader = this._connector.executeReader(query);

		// Column positions are looked up once, before the loop, and reused for every row.
		int entity1IdColumnIndex = dataReader.getOrdinal("Entity1Id");
		int entity1ElementIdColumnIndex = dataReader.getOrdinal("Entity1ElementId");
		int entity2IdColumnIndex = dataReader.getOrdinal("Entity2Id");
		int entity2ElementIdColumnIndex = dataReader.getOrdinal("Entity2ElementId");

		// Each nextResult call moves to the next row, and the loop ends when no row is left.
		while (dataReader.nextResult())
		{
			Integer entity1Id = dataReader.getInt32(entity1IdColumnIndex);
			Integer entity1ElementId = dataReader.getInt32(entity1ElementIdColumnIndex);
			Integer entity2Id = dataReader.getInt32(entity2IdColumnIndex);
			Integer entity2ElementId = dataReader.getInt32(entity2ElementIdColumnIndex);

			// The row is stored twice with its sides swapped. For example, row (1, 10, 2, 20)
			// yields result[1][10][2] = [20] and result[2][20][1] = [10].
			this.putDefinition(result, entity1Id, entity1ElementId, entity2Id, entity2ElementId);
			this.putDefinition(result, entity2Id, entity2ElementId, entity1Id, entity1ElementId);
		}

		dataReader.close();

		return result;
	}

	@Override
	public EntityElement modify(EntityElement entity) throws Exception
	{
		return null;
	}

	/**
	 * Creates any missing map or list level on first use. The contains check keeps each partner
	 * element id once, so repeated rows add nothing. A row pairing an element with itself, such as
	 * (1, 10, 1, 10), leaves result[1][10][1] = [10].
	 */
	private void putDefinition(Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> map, Integer entity1Id, Integer entity1ElementId, Integer entity2Id, Integer entity2ElementId)
	{
		Map<Integer, Map<Integer, List<Integer>>> entity1Map = map.get(entity1Id);

		if (entity1Map == null)
		{
			entity1Map = new HashMap<Integer, Map<Integer, List<Integer>>>();
			map.put(entity1Id, entity1Map);
		}

		Map<Integer, List<Integer>> entity1ElementMap = entity1Map.get(entity1ElementId);

		if (entity1ElementMap == null)
		{
			entity1ElementMap = new HashMap<Integer, List<Integer>>();
			entity1Map.put(entity1ElementId, entity1ElementMap);
		}

		List<Integer> entity2List = entity1ElementMap.get(entity2Id);

		if (entity2List == null)
		{
			entity2List = new ArrayList<Integer>();
			entity1ElementMap.put(entity2Id, entity2List);
		}

		if (!entity2List.contains(entity2ElementId))
		{
			entity2List.add(entity2ElementId);
		}
	}

}
