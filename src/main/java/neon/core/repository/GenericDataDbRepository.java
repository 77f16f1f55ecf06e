/*
 * Concrete DbDataRepository that sends every data read to CommonDbRepository.getData with its own
 * identity and resolves sub-repositories by mapping from repository details fetched the first time
 * they are needed.
 */
package neon.core.repository;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IData;
import zallatia.repository.DbDataRepository;
import zallatia.repository.IRepositoryDetails;

public class GenericDataDbRepository extends DbDataRepository {

    //region Fields

    private IRepositoryDetails _repositoryDetails;

    //endregion Fields

    //region Constructor

    public GenericDataDbRepository(RepositoryIdentity identity) {
        setIdentity(identity);
    }

    //endregion Constructor

    //region Public Methods

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData) throws Exception {
        // Short overload passes null sort and filter managers to the full one.
        return getData(clientRequestInfo, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception {
        return CommonDbRepository.getData(getIdentity(), clientRequestInfo, entityData, sortManager, filterManager);
    }

    @Override
    public RepositoryIdentity getSubRepositoryIdByMapping(String mapping) throws Exception {
        // Goes through getRepositoryDetails, so the first call triggers the details lookup.
        return getRepositoryDetails().getSubRepositoryIdByMapping(mapping);
    }

    //endregion Public Methods

    //region Protected Methods

    protected IRepositoryDetails getRepositoryDetails() throws Exception {
        // Lookup uses the identity's id; a null result is not cached, so the lookup repeats on the
        // next call.
        if (_repositoryDetails == null)
            _repositoryDetails = RepositoryDetails.find(getIdentity().getId());

        return _repositoryDetails;
    }

    //endregion Protected Methods

}
