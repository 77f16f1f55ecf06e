/*
 * Abstract base for single-entity repositories. It obtains a database connector from the
 * DataBaseManager singleton when constructed and keeps an optional identity. Lookup by id pair is
 * not supported unless a subclass overrides it.
 */
package zallatia.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.IDbConnector;

/**
 * Repozytorium wykorzystywane do pobierania jednej encji
 */
public abstract class DbEntityRepository<TEntity> implements IEntityRepository<TEntity> {
    protected final IDbConnector _connector;
    private RepositoryIdentity _identity;

    /**
     * The connector is resolved eagerly and is final. Any failure from the manager chain
     * propagates out of the constructor, so no instance exists without a connector.
     */
    public DbEntityRepository() throws Exception {
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    public DbEntityRepository(RepositoryIdentity identity) throws Exception {
        // Chaining to the no-argument constructor resolves the connector first, then stores the
        // identity.
        this();
        this._identity = identity;
    }

    /**
     * The default implementation always throws a LibraryException with a translated message,
     * whatever the ids. Subclasses that need this lookup must override it.
     */
    @Override
    public TEntity find(Integer id, Integer additionalElementId) throws Exception {
        throw new LibraryException(Dictionary.getInstance().translate("f73dd89e-aaaa-4f8c-bd20-32a8e33520ef",
                "Nie zaimplementowana metoda find(final Integer id).", ContextType.Error));
    }

    public IDbConnector getConnector() {
        return _connector;
    }

    @Override
    public RepositoryIdentity getIdentity() {
        return _identity;
    }

    public void setIdentity(RepositoryIdentity identity) {
        _identity = identity;
    }
}
