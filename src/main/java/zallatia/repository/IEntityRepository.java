package zallatia.repository;

import zallatia.common.entity.EntityIdentity;

/**
 * interface repozytorium, które wykorzystywane jest do pobierania jednej encji
 */
public interface IEntityRepository<TEntity> extends IBaseRepository
{
	TEntity find(EntityIdentity entityIdentity) throws Exception;
	/**
	 * DbEntityRepository's default for this overload throws unless a subclass overrides it.
	 */
	TEntity find(Integer id, Integer additionalElementId) throws Exception;
	TEntity modify(TEntity entity) throws Exception;
}
