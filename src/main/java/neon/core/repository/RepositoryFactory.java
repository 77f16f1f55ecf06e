/*
 * Repository factory that hands out a new generic repository for each request. Database-backed
 * base and data repositories, XML or text repositories and entity operation repositories are built
 * from the given identity, or from no arguments in the operation case. Instances are created only
 * through the nested Builder.
 */
package neon.core.repository;

import android.support.annotation.NonNull;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.repository.IBaseRepository;
import zallatia.repository.IDataRepository;
import zallatia.repository.IEntityOperationRepository;
import zallatia.repository.IEntityRepository;
import zallatia.repository.IRepository;
import zallatia.repository.IRepositoryFactory;
import zallatia.repository.IXmlOrTextRepository;
import zallatia.repository.RepositoryType;

import neon.core.entityoperation.GenericEntityOperationRepository;

/**
 * Fabryka do tworzenia repozytoriów.
 */
public class RepositoryFactory implements IRepositoryFactory {

    /**
     * The private constructor makes Builder.build the only way to get a factory.
     */
    private RepositoryFactory() {
    }

    @Override
    public IRepository<EntityElement> getRepository(RepositoryIdentity repositoryIdentity) {
        return null;
    }

    @Override
    public IBaseRepository getBaseRepository(RepositoryIdentity repositoryIdentity) throws Exception {
        repositoryIdentity.getId();
        IBaseRepository repository;
        // A new GenericDbRepository is made on each call; repositories are not shared or cached.
        repository = new GenericDbRepository(repositoryIdentity);
        return repository;
    }

    @Override
    public IDataRepository getDataRepository(RepositoryIdentity repositoryIdentity) throws Exception {
        repositoryIdentity.getId();
        IDataRepository repository;
        // A new GenericDataDbRepository is made on each call, one per request.
        repository = new GenericDataDbRepository(repositoryIdentity);
        return repository;
    }

    @Override
    public IEntityOperationRepository getEntityOperationRepository(@NonNull RepositoryType repositoryType, int entityOperationExtensionId) throws Exception {
        // repositoryType and entityOperationExtensionId do not affect the result; every call gets
        // a new GenericEntityOperationRepository.
        return new GenericEntityOperationRepository();
    }

    @Override
    public IEntityRepository<EntityElement> getEntityRepository(Entity entity) {
        return null;
    }

    @Override
    public IXmlOrTextRepository getXmlOrTextRepository(RepositoryIdentity repositoryIdentity) throws Exception {
        // A new XmlOrTextRepository is built for each request from the given identity.
        return new XmlOrTextRepository(repositoryIdentity);
    }

    @Override
    public void clearCache() {
    }

    public static class Builder {

        /**
         * Each build call returns a new factory instance.
         */
        public IRepositoryFactory build() {
            return new RepositoryFactory();
        }
    }
}
