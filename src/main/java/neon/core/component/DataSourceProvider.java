/*
 * Singleton data source that fetches data from a repository chosen by the request and reports how
 * long each fetch took to the benchmark collector. setRepositoryFactory must be called before
 * pullData, because the factory field starts as null.
 */
package neon.core.component;

import zallatia.common.BenchmarkManager;
import zallatia.common.Date;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IData;
import zallatia.datasource.IDataSourceProvider;
import zallatia.repository.IDataRepository;
import zallatia.repository.IRepositoryFactory;

public class DataSourceProvider implements IDataSourceProvider
{
	private static volatile DataSourceProvider _instance;
	
	
	private DataSourceProvider()
	{
	}
	
	public static DataSourceProvider getInstance()
	{
		if (_instance == null)
		{
	        synchronized (DataSourceProvider.class)
	        {
	            //double check
	            if (_instance == null)
	            	_instance = new DataSourceProvider();
	        }
		}
		return _instance;
	}
	
	
	private IRepositoryFactory _repositoryFactory;
	
	/**
	 * The repository is looked up from the id carried by clientRequestInfo, while the timing is
	 * reported under repositoryId's id, so the two arguments serve separate purposes. Times are
	 * taken just before and just after getData. If getData throws, nothing is reported and the
	 * exception propagates.
	 */
	@Override
	public final IData pullData(ClientRequestInfo clientRequestInfo,
			RepositoryIdentity repositoryId, EntityData entityData) throws Exception
	{
		RepositoryIdentity repositoryIdentity = new RepositoryIdentity(clientRequestInfo.getRepositoryId());
		IDataRepository iDataRepository = _repositoryFactory
				.getDataRepository(repositoryIdentity);
		
		Date runTime = new Date();
		
		IData iData = iDataRepository.getData(clientRequestInfo, entityData, null, null);
		
		Date finishTime = new Date();
		
		BenchmarkManager.getInstance().getBenchmarkCollector().handleRepositoryExecution(runTime, finishTime, repositoryId.getId());
		
		return iData;
	}
	
	public void setRepositoryFactory(IRepositoryFactory repositoryFactory)
	{
		_repositoryFactory = repositoryFactory;
	}
}
