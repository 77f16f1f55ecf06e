/*
 * Shared in-memory lookup of business icon ids by entity id, entity element key and icon type,
 * reached through getInstance. initialize replaces the contents with the configuration loaded from
 * EntityElementBusinessIconRepository. getBusinessIcon then reads only from memory, and clearCache
 * empties it until the next initialize.
 */
package mobile.touch.domain.entity;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.repository.EntityElementBusinessIconRepository;

public class EntityElementBusinessIconCache
{
	public static final String IconType = "IconId";
	
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built object.
	 */
	private static volatile EntityElementBusinessIconCache _instance = null;
	
	// Entity id -> entity element id -> icon type -> business icon id
	private Map<Integer, Map<Integer, Map<String, Integer>>> _cache;
	
	public EntityElementBusinessIconCache()
	{
		_cache = new HashMap<Integer, Map<Integer,Map<String, Integer>>>();
	}
	
	/**
	 * The unlocked check lets later calls skip synchronization. The second check inside the lock
	 * stops two threads from each creating an instance.
	 */
	public static EntityElementBusinessIconCache getInstance()
	{
		if (_instance == null)
		{
			synchronized (EntityElementBusinessIconCache.class)
			{
				if (_instance == null)
				{
					_instance = new EntityElementBusinessIconCache();
				}
			}
		}
		
		return _instance;
	}
	
	public void clearCache()
	{
		_cache.clear();
	}	
	
	/**
	 * Returns null if the entity, the element key or the icon type is absent at any of the three
	 * levels.
	 */
	public Integer getBusinessIcon(Integer entityId, Integer entityElementKey, String iconType)
	{
		Integer businessIcon = null;
		Map<Integer, Map<String, Integer>> entityElements = _cache.get(entityId);
		
		if (entityElements != null)
		{
			Map<String, Integer> icons = entityElements.get(entityElementKey);
			
			if (icons != null)
			{
				businessIcon = icons.get(iconType);
			}
		}
		
		return businessIcon;
	}
	
	/**
	 * The cache is cleared before loading, so if the repository throws, it is left empty.
	 */
	public void initialize() throws Exception
	{
		if (!_cache.isEmpty())
		{
			_cache.clear();
		}
		
		EntityElementBusinessIconRepository repository = new EntityElementBusinessIconRepository();			
		Map<Integer, Map<Integer, Map<String, Integer>>> cache = repository.loadConfiguration();
		
		if (!cache.isEmpty())
		{
			_cache.putAll(cache);
		}
	}
	
}
