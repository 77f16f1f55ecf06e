/*
 * Serves a repository whose result is text. getResult returns the query stored for the
 * repository's identity, and the mapping variant loads a sub-repository's data source with the
 * caller's entity data. Repository details are looked up on first use and cached for later mapping
 * lookups.
 */
package neon.core.repository;

import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.datasource.DataSource;
import zallatia.repository.IRepositoryDetails;
import zallatia.repository.IXmlOrTextRepository;

import neon.core.component.DataSourceProvider;

public class XmlOrTextRepository implements IXmlOrTextRepository
{
	private final RepositoryIdentity _identity;
	private IRepositoryDetails _repositoryDetails;

	public XmlOrTextRepository(RepositoryIdentity repositoryIdentity) throws LibraryException
	{
		_identity = repositoryIdentity;
		// The constructor throws here, so no instance ever holds a null identity.
		if (_identity == null)
			throw new LibraryException(Dictionary.getInstance().translate(
					"3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.",
					ContextType.Error));
	}

	@Override
	public RepositoryIdentity getIdentity()
	{
		return _identity;
	}

	public IRepositoryDetails getRepositoryDetails() throws Exception
	{
		if (_repositoryDetails == null)
		{
			// Looked up by identity id once and reused by every later call.
			_repositoryDetails = RepositoryDetails.find(_identity.getId());
		}
		return _repositoryDetails;
	}

	@Override
	public String getResult(EntityData entityData) throws Exception
	{
		// entityData is not used; the text depends only on the repository identity.
		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
				.getQueryInfo(_identity.getId());

		if (repositoryQuery == null)
			throw new LibraryException(Dictionary.getInstance().translate(
					"168b957c-80b7-4345-aefd-8030cfc2759b",
					"Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
		String query = repositoryQuery.getQuery();
		// The full query text is written to the debug log.
		Logger.logMessage(Logger.LogType.Debug, query);

		return query;
	}

	@Override
	public String getResult(EntityData entityData, String mapping) throws Exception
	{
		// Resolved through the cached details, which triggers their lookup on first use.
		RepositoryIdentity innerRepositoryIdentity = getSubRepositoryIdByMapping(mapping);

		DataSource dataSource = new DataSource(innerRepositoryIdentity, 0,
				DataSourceProvider.getInstance());
		dataSource.setContextData(entityData);
		dataSource.load();

		return null;
	}

	@Override
	public RepositoryIdentity getSubRepositoryIdByMapping(String mapping) throws Exception
	{
		return getRepositoryDetails().getSubRepositoryIdByMapping(mapping);
	}
}
