/*
 * Holds the repository id and an optional repository query id that
 * RepositoryQueryParameterLoadRepository binds to its query. Both are boxed Integers: the
 * no-argument constructor leaves both null, and the single-argument constructor leaves the query
 * id null.
 */
package neon.core.repository.query;

import zallatia.repository.ILoadRepositoryParameter;

public class RepositoryQueryParameterLoadRepositoryPerameter implements ILoadRepositoryParameter
{
    private Integer _repositoryId;
    private Integer _repositoryQueryId;

    public RepositoryQueryParameterLoadRepositoryPerameter()
    {}

    public RepositoryQueryParameterLoadRepositoryPerameter(int repositoryId)
    {
        _repositoryId = repositoryId;
    }

    public RepositoryQueryParameterLoadRepositoryPerameter(int repositoryId, int repositoryQueryId)
    {
        this(repositoryId);
        _repositoryQueryId = repositoryQueryId;
    }

    public Integer getRepositoryId()
    {
        return _repositoryId;
    }

    public Integer getRepositoryQueryId()
    {
        return _repositoryQueryId;
    }
}
