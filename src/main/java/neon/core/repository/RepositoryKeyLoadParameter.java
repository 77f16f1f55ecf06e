/*
 * Carries one repository id as a load parameter, exposed through getRepositoryId.
 */
package neon.core.repository;

import zallatia.repository.ILoadRepositoryParameter;

public class RepositoryKeyLoadParameter implements ILoadRepositoryParameter {
    private final int _repositoryId;

    public RepositoryKeyLoadParameter(int repositoryId) {
        _repositoryId = repositoryId;
    }

    public int getRepositoryId() {
        return _repositoryId;
    }
}
