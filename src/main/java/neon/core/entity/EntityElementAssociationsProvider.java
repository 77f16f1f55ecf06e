/*
 * Lazily created singleton that caches the links between entities made through fields, read once
 * from the frm_EntityField rows where both AssociatedEntityId and AssociatedEntityFieldMapping are
 * set. loadEntitiesAssociations fills two maps. One maps an (entity id, associated entity id) pair
 * to the (field mapping, associated field mapping) pair. The other maps an entity id to its
 * associated entity ids and the field mapping for each. Lookups read only the cache, so they give
 * false or null until a load has run. clearCache empties both maps so the next load reads again.
 * The maps are plain HashMaps with no locking.
 */
package neon.core.entity;

import android.util.Pair;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.HashMap;
import java.util.Map;

public class EntityElementAssociationsProvider
{
	private Map<Integer, Map<Integer, String>> _associationInfo;
	/**
	 * android.util.Pair compares and hashes by both elements, so a freshly built Pair finds the
	 * entry stored under equal ids.
	 */
	private Map<Pair<Integer, Integer>, Pair<String, String>> _entitiesAssociations;
	private boolean _initialized;

	private static final String SelectAssociationOfEntitiesData =
	"select ef.EntityId, ef.Mapping, ef.AssociatedEntityId, ef.AssociatedEntityFieldMapping " +
		"from frm_EntityField ef " +
		"where ef.AssociatedEntityId is not null " +
			"and ef.AssociatedEntityFieldMapping is not null";

	private static volatile EntityElementAssociationsProvider _instance;

	public static EntityElementAssociationsProvider getInstance()
	{
		if (_instance == null)
		{
			synchronized (EntityElementAssociationsProvider.class)
			{
				if (_instance == null)
				{
					_instance = new EntityElementAssociationsProvider();
				}
			}
		}
		return _instance;
	}

	private EntityElementAssociationsProvider()
	{
		_associationInfo = new HashMap<Integer, Map<Integer, String>>();
		_entitiesAssociations = new HashMap<Pair<Integer, Integer>, Pair<String, String>>();
	}

	public void clearCache()
	{
		_entitiesAssociations.clear();
		_associationInfo.clear();
		_initialized = false; 
	}

	/**
	 * This returns false when either id is null or when no loaded row links the two entities.
	 */
	public boolean existsAssociation(Integer entityId, Integer associatedEntityId)
	{
		boolean hasAssociation = false;
		
		if (entityId != null && associatedEntityId != null)
		{
			Pair<Integer, Integer> entitiesAssociation = new Pair<Integer, Integer>(entityId, associatedEntityId);
			hasAssociation = _entitiesAssociations.containsKey(entitiesAssociation);
		}
		
		return hasAssociation;
	}

	/**
	 * This returns null for an entity with no loaded associations, or before loading.
	 */
	public Map<Integer, String> getAssociationInfo(Integer entityId)
	{
		Map<Integer, String> result = _associationInfo.get(entityId);
		return result;
	}

	/**
	 * This returns null when the pair is absent. Unlike existsAssociation, it does no null check
	 * on the ids.
	 */
	public Pair<String, String> getCorrespondingMappings(Integer entityId, Integer associatedEntityId)
	{
		Pair<Integer, Integer> entitiesAssociation = new Pair<Integer, Integer>(entityId, associatedEntityId);
		Pair<String, String> correspondingMappings = _entitiesAssociations.get(entitiesAssociation);
		return correspondingMappings;
	}

	public void loadEntitiesAssociations() throws Exception
	{
		// The flag is set only after the whole result is read. An exception partway through leaves
		// it false, so a later call reads again, and put replaces existing keys rather than adding
		// duplicates.
		if (_initialized == false )
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				query.setQueryTemplate(EntityElementAssociationsProvider.SelectAssociationOfEntitiesData);
	
			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector connector = dbManager.getDbConnector();
			IDataReader reader = connector.executeReader(query);
	
			// Column ordinals are looked up once, outside the row loop.
			int entityIdIdx = reader.getOrdinal("EntityId");
			int entityFieldMappingIdx = reader.getOrdinal("Mapping");
			int associatedEntityIdIdx = reader.getOrdinal("AssociatedEntityId");
			int associatedEntityFieldMappingIdx = reader.getOrdinal("AssociatedEntityFieldMapping");
	
			while (reader.nextResult())
			{
				Integer entityId = reader.getInt32(entityIdIdx);
				String entityFieldMapping = reader.getString(entityFieldMappingIdx);
				Integer associatedEntityId = reader.getInt32(associatedEntityIdIdx);
				String associatedEntityFieldMapping = reader.getString(associatedEntityFieldMappingIdx);
	
				Pair<Integer, Integer> entitiesAssociation = new Pair<Integer, Integer>(entityId, associatedEntityId);
				Pair<String, String> correspondingMappings = new Pair<String, String>(entityFieldMapping, associatedEntityFieldMapping);
				// If two fields of one entity point to the same associated entity, the row read
				// last wins in both maps. For example, two fields of entity 3 that link to entity
				// 8 keep only the second mapping.
				_entitiesAssociations.put(entitiesAssociation, correspondingMappings);
	
				Map<Integer, String> associationInfo = _associationInfo.get(entityId);
	
				if (associationInfo == null)
				{
					associationInfo = new HashMap<Integer, String>();
					_associationInfo.put(entityId, associationInfo);
				}
	
				associationInfo.put(associatedEntityId, entityFieldMapping);
			}
			reader.close();
			_initialized = true;

		}
	}
}
