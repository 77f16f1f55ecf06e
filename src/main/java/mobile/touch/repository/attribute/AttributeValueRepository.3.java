package mobile.touch.repository.attribute;
import zallatia.common.entity.EntityElement;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Declares no members; all behaviour is inherited from GenericBaseDbEntityRepository.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
}
