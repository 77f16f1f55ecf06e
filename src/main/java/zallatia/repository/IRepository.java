/*
 * Typed data repository that adds find by entity identity and modify. Both can throw
 * LibraryException.
 */
package zallatia.repository;

import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;

/**
 * Interaface bazowego repozytorium
 */
public interface IRepository<T> extends IDataRepository {
    T find(EntityIdentity entityIdentity) throws LibraryException;

    T modify(T entity) throws LibraryException;
}
