package neon.core.repository;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.repository.RepositoryPlace;

import java.util.ArrayList;
import java.util.List;

import neon.core.entity.EntityType;

/**
 * Holds one repository query definition: the template, where it is interpreted and its parameters.
 * It starts in state New.
 */
public class RepositoryQuery extends EntityElement {

    private static final Entity _entity = EntityType.RepositoryQuery.getEntity();

    private final int _repositoryId;
    private final int _repositoryQueryId;
    private final String _query;
    private final boolean _isDynamic;
    private final RepositoryPlace _repositoryPlace;
    private final Integer _externalDataSourceId;
    /**
     * Besides the parameter list, this is the only field that can change after construction,
     * through setIsPaged.
     */
    private boolean _isPaged;

    private final List<RepositoryQueryParameter> _parameters = new ArrayList<>();

    public RepositoryQuery(int repositoryId, int repositoryQueryId, String query, boolean isDynamic, RepositoryPlace repositoryPlace, Integer externalDataSourceId) {
        super(
                EntityState.New,
                _entity);

        _repositoryId = repositoryId;
        _repositoryQueryId = repositoryQueryId;
        _query = query;
        _isDynamic = isDynamic;
        _repositoryPlace = repositoryPlace;
        _externalDataSourceId = externalDataSourceId;
    }

    /**
     * Dodaj listę parametrów zapytania
     *
     * @param queryParameterList lista parametrów zapytania
     */
    public void addAllRepositoryQueryParameter(List<RepositoryQueryParameter> queryParameterList) {
        // Appends without replacing, so calling this twice adds each parameter twice. A null list
        // throws NullPointerException.
        this._parameters.addAll(queryParameterList);
    }

    /**
     * Przekształcenie informacji o zapytaniu do zapytania jednokrotnego
     *
     * @param entityData obiekt wiążący
     * @return zapytanie jednokrotne
     * @throws Exception wyjątek biblioteczny
     */
    public DbExecuteSingleQuery asSingleQuery(@Nullable EntityData entityData)
            throws Exception {
        DbExecuteSingleQuery result = new DbExecuteSingleQuery();
        result.setQueryId(_repositoryQueryId);

        // Without entity data, the stored template is used unchanged and no business parameters
        // are added. Callers can still add their own parameters to the returned query.
        String queryStr = _query;
        if (entityData != null) {
            // Collection parameters are expanded in the template text first. The expanded string,
            // not _query, is what ends up in the result, so _query itself never changes.
            queryStr = QueryParametersCreator.prepareCollectionParameters(this, entityData, queryStr);
            List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(this, entityData);
            result.addParameterListWithValue(businessParameters);
        }

        result.setQueryTemplate(queryStr);

        return result;
    }

    /**
     * Przekształcenie informacji o zapytaniu do zapytania jednokrotnego
     *
     * @return zapytanie jednokrotne
     * @throws Exception wyjątek biblioteczny
     */
    public DbExecuteSingleQuery asSingleQuery() throws Exception {
        return this.asSingleQuery(null);
    }

    /**
     * Id zewnętrznego źródła danych.
     *
     * @return Id zewnętrznego źródła danych
     */
    public Integer getExternalDataSourceId() {
        return _externalDataSourceId;
    }

    /**
     * Lista parametrów zapytania.
     *
     * @return lista parametrów zapytania
     */
    public List<RepositoryQueryParameter> getParameters() {
        // Returns the internal list itself, so changes made by a caller affect this query.
        return _parameters;
    }

    /**
     * Zapytanie systemowe.
     *
     * @return zapytanie systemowe
     */
    public String getQuery() {
        return _query;
    }

    /**
     * Id repozytorium.
     *
     * @return identyfikator repozytorium
     */
    public int getRepositoryId() {
        return _repositoryId;
    }

    /**
     * Miejsce interpretacji zapytania.
     *
     * @return miejsce interpretacji zapytania
     */
    public RepositoryPlace getRepositoryPlace() {
        return _repositoryPlace;
    }

    /**
     * Id zapytania.
     *
     * @return identyfikator zapytania
     */
    public int getRepositoryQueryId() {
        return _repositoryQueryId;
    }

    /**
     * Czy zapytanie jest dynamiczne.
     *
     * @return true, jeśli zapytanie jest dynamiczne
     */
    public boolean isDynamic() {
        return _isDynamic;
    }

    /**
     * Czy zapytanie jest stronicowane.
     *
     * @return true, jeśli zapytanie jest stronicowane
     */
    public boolean isPaged() {
        return _isPaged;
    }

    public void setIsPaged(boolean isPaged) {
        _isPaged = isPaged;
    }
}
