/*
 * Fetches IData for a repository identity and context entity, given client request information;
 * any failure propagates as an exception.
 */
package zallatia.datasource;

import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IData;

public interface IDataSourceProvider
{
	IData pullData(ClientRequestInfo clientRequestInfo, RepositoryIdentity repositoryId,
			EntityData context) throws Exception;
}
