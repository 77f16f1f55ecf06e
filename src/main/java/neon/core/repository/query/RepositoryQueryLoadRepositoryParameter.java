/*
 * Carries the repository id that RepositoryQueryLoadRepository binds to its query, and the
 * no-argument constructor leaves it null.
 */
package neon.core.repository.query;

import zallatia.repository.ILoadRepositoryParameter;

public class RepositoryQueryLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private Integer _repositoryId;

    public RepositoryQueryLoadRepositoryParameter()
    {}

    public RepositoryQueryLoadRepositoryParameter(int repositoryId)
    {
        _repositoryId = repositoryId;
    }

    public Integer getRepositoryId()
    {
        return _repositoryId;
    }
}
