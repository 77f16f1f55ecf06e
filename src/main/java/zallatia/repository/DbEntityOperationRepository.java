/*
 * Abstract base for entity operation repositories. Its only state is a repository identity, null
 * until setIdentity is called, and the operations themselves are left to subclasses.
 */
package zallatia.repository;

import zallatia.common.repository.RepositoryIdentity;

/**
 * Repozytorium dokonujące operacjimi na encjach
 */
public abstract class DbEntityOperationRepository implements IEntityOperationRepository {
    private RepositoryIdentity _identity;

    public DbEntityOperationRepository() {
    }

    @Override
    public RepositoryIdentity getIdentity() {
        return _identity;
    }

    public void setIdentity(RepositoryIdentity identity) {
        _identity = identity;
    }
}
