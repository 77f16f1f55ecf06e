/*
 * Generic abstract base repository that holds only a repository identity. The identity stays null
 * until setIdentity is called, and all data access is left to subclasses.
 */
package zallatia.repository;

import zallatia.common.repository.RepositoryIdentity;

/**
 * Bazowe repozytorium
 */
public abstract class DbRepository<T> implements IRepository<T> {
    private RepositoryIdentity _identity;

    @Override
    public RepositoryIdentity getIdentity() {
        return _identity;
    }

    public void setIdentity(RepositoryIdentity identity) {
        _identity = identity;
    }
}
