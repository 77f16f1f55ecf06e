/*
 * Carries the repository id whose detail rows RepositoryDetailLoadRepository should load.
 */
package neon.core.repository;

import zallatia.repository.ILoadRepositoryParameter;

public class RepositoryDetailLoadRepositoryParameter implements ILoadRepositoryParameter {
   private final int _repositoryId;

   public RepositoryDetailLoadRepositoryParameter(int repositoryId) {
      _repositoryId = repositoryId;
   }

   public int getRepositoryId() {
      return _repositoryId;
   }
}
