/*
 * Contract for repositories that return data for a request and entity. The data can be optionally
 * sorted and filtered, and sub-repositories can be resolved by path.
 */
package zallatia.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IData;

/**
 * Repozytorium zwracające dane
 */
public interface IDataRepository extends IBaseRepository {
    IData getData(ClientRequestInfo requestInfo, EntityData entity) throws Exception;

    IData getData(ClientRequestInfo requestInfo, EntityData entity, SortManager sort, FilterManager filters) throws Exception;

    /**
     * Resolves a path to a sub-repository identity. The result may be null, so callers must check
     * it before use.
     */
    @Nullable
    RepositoryIdentity getSubRepositoryIdByMapping(@NonNull String path) throws Exception;
}
