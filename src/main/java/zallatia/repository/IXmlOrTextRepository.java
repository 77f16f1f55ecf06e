package zallatia.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.EntityData;
import zallatia.common.repository.RepositoryIdentity;

/**
 * Interface repozytorium zwracającego wynik w postaci XML lub tekstu
 */
public interface IXmlOrTextRepository extends IBaseRepository {
    /**
     * Funkcja zwraca wynik dla zadanego wyrażenia
     *
     * @param entityData dane zapytania
     * @return wynik w postaci tekstu
     */
    @Nullable
    String getResult(EntityData entityData) throws Exception;

    /**
     * Funkcja zwraca wynik dla zadanego wyrażenia oraz parametrów
     *
     * @param entityData  dane zapytania
     * @param xmlFragment fragment xml z parametrami
     * @return wynik w postaci tekstu
     */
    @Nullable
    String getResult(EntityData entityData, @NonNull String xmlFragment) throws Exception;

    /**
     * Both getResult overloads and this lookup may return null, so callers must check. As in
     * IDataRepository, path must not be null.
     */
    @Nullable
    RepositoryIdentity getSubRepositoryIdByMapping(@NonNull String path) throws Exception;
}
