package mobile.touch.repository.productscope;

import zallatia.common.entity.EntityElement;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Adds no members; all behaviour is inherited from the generic base for EntityElement.
 */
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{
}
