/*
 * Static two-way lookup between field mappings and aliases for each entity, loaded by initialize
 * from EntityFieldAliasLoadRepository. One inner map per entity holds both directions, told apart
 * by a key suffix. Until initialize has run, the static map is null and both lookups throw.
 */
package neon.core.entity;

import java.util.Map;

import neon.core.repository.EntityFieldAliasLoadRepository;

public class EntityFieldAlias
{
	private static Map<Integer, Map<String, String>> _entityFieldAlias;
	
	public static String getAlias(int entityId, String mapping)
	{
		String result = null;
		Map<String, String> mappings = _entityFieldAlias.get(entityId);
		
		if (mappings != null)
		{
			// Mapping keys carry a plus suffix. For example, getAlias(5, "Name") reads the key
			// "Name+" in entity 5's map, and a missing entity or key gives null.
			result = mappings.get(mapping + "+");
		}

		return result;
	}
	
	public static String getMapping(int entityId, String alias)
	{
		String result = null;
		Map<String, String> aliases = _entityFieldAlias.get(entityId);
		
		if (aliases != null)
		{
			// Alias keys carry a minus suffix, so a mapping and an alias with the same text do not
			// collide.
			result = aliases.get(alias + "-");
		}

		return result;
	}

	public static void initialize() throws Exception
	{
		EntityFieldAliasLoadRepository entityFieldAliasLoadRepository = new EntityFieldAliasLoadRepository();
		_entityFieldAlias = entityFieldAliasLoadRepository.load(null);
	}	
}
