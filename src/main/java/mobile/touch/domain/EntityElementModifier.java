/*
 * Saves changes to an entity element through its entity's repository and returns the repository's
 * result; CosmicEntityElement instances bypass the repository and come back unchanged.
 */
package mobile.touch.domain;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.repository.IEntityRepository;

import mobile.touch.repository.RepositoryFactory;

import neon.core.entity.cosmic.CosmicEntityElement;

public class EntityElementModifier
{
    public static EntityElement modify(EntityElement entityElement, Entity entity) throws Exception
    {
        if (!(entityElement instanceof CosmicEntityElement))
        {
            IEntityRepository<EntityElement> entityRepository =
                    RepositoryFactory.getInstance().getEntityRepository(entity);

            // The element the repository returns replaces the argument, so callers must use the
            // return value.
            entityElement = entityRepository.modify(entityElement);
        }

        return entityElement;
    }
}
