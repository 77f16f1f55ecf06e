/*
 * Finds entity elements by identity or by id. It consults EntityFinderCache first, falls back to
 * the entity's repository, and then prepares whatever was found.
 */
package mobile.touch.domain;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.repository.IEntityRepository;

import mobile.touch.domain.entity.EntityFinderCache;
import mobile.touch.repository.RepositoryFactory;

public class EntityElementFinder
{
    public static EntityElement find(EntityIdentity entityIdentity, Entity entity) throws Exception
    {
        EntityElement result = EntityFinderCache.getInstance().getEntityFromCache(entityIdentity, entity);

        if (result == null)
        {
            IEntityRepository<EntityElement> entityRepository =
                    RepositoryFactory.getInstance().getEntityRepository(entity);

            result = entityRepository.find(entityIdentity);
        }

        // Preparation also runs on elements returned from the cache, so a cached element has its
        // identity, purpose id and afterLoad reapplied on every find.
        prepareEntityElement(entityIdentity, result);

        return result;
    }

    public static EntityElement find(Integer id, Entity entity, Integer additionalElementId) throws Exception
    {
        EntityElement result = EntityFinderCache.getInstance().getEntityFromCache(id, entity);

        if (result == null)
        {
            IEntityRepository<EntityElement> entityRepository =
                    RepositoryFactory.getInstance().getEntityRepository(entity);

            result = entityRepository.find(id, additionalElementId);
        }

        // This overload has no identity to attach, so the element's identity is set to null.
        prepareEntityElement(null, result);

        return result;
    }

    private static void prepareEntityElement(EntityIdentity entityIdentity, EntityElement result) throws Exception
    {
        // A null result skips preparation and is returned as null.
        if (result != null)
        {
            result.setIdentity(entityIdentity);
            result.setEntityPurposeId(2);
            result.afterLoad();
        }
    }
}
