package zallatia.repository;

import android.util.Pair;

import zallatia.common.entity.IEntityElement;
import zallatia.common.repository.RepositoryIdentity;

/**
 * Interface repozytorium wykonującego operacje
 */
public interface IEntityOperationRepository extends IBaseRepository {
    /**
     * Funkcja wykonuje operacje na encjach przekazanych jako parametr
     *
     * @param entityOperationType Typ operacji, którą należy wykonać
     * @param entities            Elementy, na których należy wykonać operację
     * @return Wynik operacji
     */
    boolean executeOperation(RepositoryIdentity entityOperationType, IEntityElement... entities) throws Exception;
    
    /**
     * Funkcja wykonuje operacje na encjach przekazanych jako parametr i zwraca jakis wynik (kod i komunikat)
     *
     * @param operationType Typ operacji, która zostanie wykonana
     * @param entities      Elementy, na których należy wykonać operację
     * @return Wynik operacji
     */
    Pair<Integer, String> executeOperationWithResult(RepositoryIdentity operationType, IEntityElement... entities) throws Exception;
}
