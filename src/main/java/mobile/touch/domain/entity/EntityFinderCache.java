/*
 * Memoizes lookups of elements of read-only entity types, keyed first by entity id and then by
 * element key, and asks the repository from RepositoryFactory on a miss. For types that are not
 * read-only, both lookups return null without touching the repository. Lookups that find nothing
 * are not stored, so they hit the repository again next time. The first lookup also starts a
 * memory monitor that rechecks heap every three seconds on a Handler and empties the whole cache
 * when little is free.
 */
package mobile.touch.domain.entity;

import android.os.Handler;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.repository.IEntityRepository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;

public class EntityFinderCache {

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile EntityFinderCache _instance = null;
    /**
     * Percent of maximum heap still free at or below which the cache is cleared.
     */
    private final float LOW_MEMORY_THRESHOLD_PERCENT = 5.0f;
    /**
     * Outer key is the entity id. The inner key is the single identity key or the integer id.
     */
    private final Map<Integer,Map<Integer, EntityElement>> _cachedEntityElement;
    /**
     * Created lazily by initialize. Once set, it marks that the memory monitor is already running.
     */
    private Handler _lowMemoryHandler;
    
    public EntityFinderCache()
    {
        _cachedEntityElement = new LinkedHashMap<Integer, Map<Integer, EntityElement>>();
    }

    public static EntityFinderCache getInstance()
    {
    	if (_instance == null)
        {
            synchronized (EntityFinderCache.class)
            {
                if (_instance == null)
                {
                	_instance = new EntityFinderCache();
                }
            }
        }
    	
        return _instance;
    } 

    public void clearCache()
    {
    	_cachedEntityElement.clear();
    }
    
    /**
     * Caches only when the type is read-only and the identity has exactly one key. That key's
     * value is cast to Integer, which throws ClassCastException for any other type. An identity
     * with two keys skips everything and returns null.
     */
    public EntityElement getEntityFromCache(EntityIdentity id, Entity entity) throws Exception
    {
    	EntityElement result = null;
    	// Must run before the lookup. The first call creates the Handler and runs the first memory
    	// check.
    	initialize();
    	
        int entId = entity.getId();
        EntityType entityType = EntityType.getType(entId);
        
        if (entityType.isReadOnly()) {
        	Map<String, Object> keys = id.getKeys();
        	
        	if (keys.size() == 1) {
        		Collection<Object> elements = keys.values();
            	Integer key = (Integer) elements.iterator().next();
            	
            	if (key !=null) {
            		Map<Integer, EntityElement> list = _cachedEntityElement.get(entId);
            		
            		// The inner map for a new entity is created only once the repository finds
            		// something, so a null result leaves no empty map behind.
            		if (list == null) {
            			IEntityRepository<EntityElement> repository = RepositoryFactory.getInstance().getEntityRepository(entity);
                		
                		result = repository.find(id);
                		if (result != null) {
                			 Map<Integer, EntityElement> listInner = new LinkedHashMap<Integer, EntityElement>();
                			 listInner.put(key, result);
                    		 _cachedEntityElement.put(entId, listInner);
                		}
            		}
            		else {
            			result = list.get(key);
                		if (result==null) {
                			IEntityRepository<EntityElement> repository = RepositoryFactory.getInstance().getEntityRepository(entity);
                    		result = repository.find(id);
                    		if (result != null) {
                    			list.put(key, result);
                    		}
                		}
            		}
            	}
        	}
        }
    	
    	return result;
    }
    
    /**
     * Same scheme keyed directly by the integer id. A null id or a type that is not read-only
     * returns null.
     */
    public EntityElement getEntityFromCache(Integer id, Entity entity) throws Exception
    {
    	EntityElement result = null;
    	initialize();
    	
        int entId = entity.getId();
        EntityType entityType = EntityType.getType(entId);
 
        if (entityType.isReadOnly() && id != null) {
        	Map<Integer, EntityElement> list = _cachedEntityElement.get(entId);
    		
    		if (list == null) {
    			IEntityRepository<EntityElement> repository = RepositoryFactory.getInstance().getEntityRepository(entity);
        		result = repository.find(id, null);
        		
        		if (result != null) {
        			Map<Integer, EntityElement> listInner = new LinkedHashMap<Integer, EntityElement>();
        			listInner.put(id, result);
            		_cachedEntityElement.put(entId, listInner);
        		}
    		}
    		else {
    			result = list.get(id);
        		if (result==null) {
        			IEntityRepository<EntityElement> repository = RepositoryFactory.getInstance().getEntityRepository(entity);
            		result = repository.find(id, null);
            		if (result != null) {
            			list.put(id, result);
            		}
        		}
    		}
        }
    	
    	return result;
    }
    
    /**
     * Example: with a maximum of 256 MB and 250 MB in use, 100 * (1 - 250/256) is about 2.3,
     * which is at most 5, so the cache is cleared. totalMemory counts all heap the VM has
     * reserved, including free space within it, so freeMemory is subtracted from it.
     */
    private void checkAplicationMemory()
    {
    	long maxMemory = Runtime.getRuntime().maxMemory();
    	long assignedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();  
    	
    	// The cast makes the used/max ratio fractional instead of truncated to zero.
    	float percentAvailableMemory = 100.0f * (1.0f - (float)assignedMemory / maxMemory);
    	
    	if(percentAvailableMemory <= LOW_MEMORY_THRESHOLD_PERCENT)
		{
    		handleLowMemory();
		}
    	
    	// Reschedules itself every 3000 ms, so one start keeps the check running for as long as
    	// the Handler's looper runs.
    	_lowMemoryHandler.postDelayed(new Runnable()
        {
            public void run()
            {
            	checkAplicationMemory();
            }
        }, 3000);
    }
    
    private void handleLowMemory()
    {
    	// Drops every cached element of every entity, then requests a collection so that memory
    	// can be reclaimed.
    	clearCache();
    	System.gc();
    }
    
    /**
     * Handler() with no arguments binds to the calling thread's Looper, so the first lookup must
     * run on a thread that has one.
     */
    private void initialize()
    {
    	if (_lowMemoryHandler==null)
        {
        	_lowMemoryHandler = new Handler();
        	checkAplicationMemory();
        }
    }
}
