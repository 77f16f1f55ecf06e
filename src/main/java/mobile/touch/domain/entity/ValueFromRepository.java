/*
 * Reads a single value from a data repository chosen by id. getResult resolves the repository
 * through RepositoryFactory, queries it with the given entity data, and returns the first column
 * of the first row. A missing id or repository raises LibraryException with a translated message,
 * and an empty result gives null.
 */
package mobile.touch.domain.entity;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.repository.IDataRepository;

import mobile.touch.repository.RepositoryFactory;

public class ValueFromRepository extends EntityElement
{
	/// <summary>
	/// Komunikat o braku identyfikatora repozytorium.
	/// </summary>
	private static final String NoRepositoryIdMessage =
			Dictionary.getInstance().translate("d84cb2be-5836-4757-a46a-0e5bbf14d2f1", "Nie określono identyfikatora repozytorium.", ContextType.Error);
	
	/// <summary>
	/// Komunikat o braku repozytorium.
	/// </summary>
	private static final String RepositoryNotFoundMessage =
			Dictionary.getInstance().translate("e56434e1-5b79-4a61-a88d-ffdc03266b21", "Brak repozytorium o id %d." , ContextType.Error);

	/// <summary>
	/// Encja elementu.
	/// </summary>
	private static final Entity _entity = new Entity(-374);


	/**
	 * Package-private and null until setRepositoryId is called; getResult throws while it is null.
	 */
	Integer _repositoryId;
	
	public ValueFromRepository()
	{
		super(EntityState.New, _entity);
	}
	
	public Integer getRepositoryId()
	{
		return _repositoryId;
	}

	public void setRepositoryId(Integer repositoryId)
	{
		_repositoryId = repositoryId;
	}
	
	public Object getResult(EntityData entityData)
			throws Exception
	{
		Object  o = null;

		if (_repositoryId == null)
		{
			// Checked before any factory lookup, so no repository is touched without an id.
			throw new LibraryException(NoRepositoryIdMessage);
		}
		RepositoryIdentity repositoryIdentity = new RepositoryIdentity(_repositoryId);
		IDataRepository repository = RepositoryFactory.getInstance().getDataRepository(repositoryIdentity);
		if(repository == null)
		{
			// The message's %d placeholder receives the id, so id 12 produces a message ending in
			// 12.
			throw new LibraryException(String.format(RepositoryNotFoundMessage, _repositoryId));
		}
		ClientRequestInfo clientRequestInfo = new ClientRequestInfo(_repositoryId, null);
		IData data = repository.getData(clientRequestInfo, entityData);
		// Each level may be absent; a null data object, a null table, null rows or an empty row
		// set all leave the result null without throwing.
		if(data != null)
		{
			DataTable dataTable = data.getData();
			if(dataTable != null)
			{
				DataRowCollection rows = dataTable.getRows();
				if( rows != null && !rows.isEmpty())
				{
					// Only row 0, column 0 is read; a result with three rows still returns just
					// the first value of the first row.
					DataRow row = rows.get(0);
					o = row.getValueAsObject(0);
				}
			}
		}
		return o;
	}
}
