/*
 * Lists the status ids configured in dbo_DocumentSplitStatusDefinition for one document
 * definition. It uses the parameter factory and connector inherited from the generic entity
 * repository. The single-entity operations are present but do nothing.
 */
package mobile.touch.repository.document;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.GenericBaseDbEntityRepository;

public class DocumentSplitStatusDefinitionRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	public DocumentSplitStatusDefinitionRepository(RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}

	private final static String SelectAllStatusQuery = "select \n"
		+ "StatusId \n"
		+ "from \n"
		+ "dbo_DocumentSplitStatusDefinition\n"
		+ "where DocumentDefinitionId = @DocumentDefinitionId";

	/**
	 * Always returns null. Lookups by identity are not served by this repository.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		return null;
	}

	/**
	 * Always returns null and writes nothing.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		return null;
	}

	/**
	 * Returns one status id per matching row, in reader order. If the definition has no rows, the
	 * result is an empty list rather than null.
	 */
	public List<Integer> findAll(Integer documentDefinitionId)
		throws Exception
	{
		List<DbParameter> queryParameters = new ArrayList<>();

		DbParameterSingleValue documentDefinitionIdParameter = this.createParameter("@DocumentDefinitionId",
			DbType.Integer, documentDefinitionId);

		queryParameters.add(documentDefinitionIdParameter);

		DbExecuteSingleQuery command = new DbExecuteSingleQuery();
		command.setQueryTemplate(SelectAllStatusQuery);
		command.setParameterList(queryParameters);

		List<Integer> result = new ArrayList<Integer>();
		IDataReader reader = _connector.executeReader(command);

		int statusIdIdx = reader.getOrdinal("StatusId");

		while (reader.nextResult())
		{
			// StatusId is read as a primitive int.
			int statusId = reader.getInt32(statusIdIdx);
			result.add(statusId);
		}

		reader.close();
		return result;
	}
}
