/*
 * Root repository contract: every repository exposes its identity.
 */
package zallatia.repository;

import zallatia.common.repository.RepositoryIdentity;

/**
 * Interface bazowego repozytorium
 */
public interface IBaseRepository {
    RepositoryIdentity getIdentity();
}
