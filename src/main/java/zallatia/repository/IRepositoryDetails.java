package zallatia.repository;

import android.support.annotation.NonNull;

import zallatia.common.repository.RepositoryIdentity;

public interface IRepositoryDetails {
    @NonNull
    /** Zwraca identyfikator repozytorium dla podścieżki.
     * @param path Podścieżka o charakterze wskazania kontekstowego
     * @return Identyfikator repozytorium
     **/
    RepositoryIdentity getSubRepositoryIdByMapping(String path) throws Exception;
}
