/*
 * Factory contract that supplies every repository kind. Most are looked up by RepositoryIdentity,
 * entity repositories by Entity, and operation repositories by repository type plus environment
 * id. getRepository declares no checked exception, unlike the others.
 */
package zallatia.repository;

import android.support.annotation.NonNull;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.repository.RepositoryIdentity;

public interface IRepositoryFactory {
  void clearCache();

  IEntityRepository<EntityElement> getEntityRepository(Entity entity) throws Exception;

  IDataRepository getDataRepository(RepositoryIdentity identity) throws Exception;

  IEntityOperationRepository getEntityOperationRepository(@NonNull RepositoryType repositoryType, int environmentId) throws Exception;

  IBaseRepository getBaseRepository(RepositoryIdentity identity) throws Exception;

  IXmlOrTextRepository getXmlOrTextRepository(RepositoryIdentity identity) throws Exception;

  IRepository<EntityElement> getRepository(RepositoryIdentity id);
}
