/*
 * Looks up the value type id linked to one distribution history fact definition by joining the
 * definition table to its fact type table. findDistributionHistoryValueTypeId builds a single
 * integer parameter with createParamsForValueType, runs the select through the inherited
 * _connector and reads at most one row. The find and modify overrides return null.
 */
package mobile.touch.repository;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.GenericBaseDbEntityRepository;

public class DistributionHistoryFactDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	//region Constructor

    public DistributionHistoryFactDefinitionRepository(RepositoryIdentity repositoryIdentity)
    		throws Exception
    {
        super(repositoryIdentity);
    }

    //endregion

    //region Methods

	@Override
    public EntityElement find(EntityIdentity id)
    		throws Exception
    {
    	return null;
    }

	public Integer findDistributionHistoryValueTypeId(Integer distributionHistoryFactTypeId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameters = createParamsForValueType(distributionHistoryFactTypeId);

		query.setQueryTemplate(SelectDistributionHistoryValueTypeIdQuery);
		query.setParameterList(parameters);

		IDataReader reader = this._connector.executeReader(query);

		// The column ordinal is resolved once, before any row is read, using the same column name
		// the select returns.
		int distributionHistoryValueTypeIdIdx = reader.getOrdinal(DistributionHistoryValueTypeIdText);

		// Stays -2 when the query returns no row, for example for a definition id that does not
		// exist, so callers get -2 rather than null for a missing match.
		Integer result = -2;

		// Only the first row is read, and the where clause filters on a single definition id.
		if (reader.nextResult())
		{
			result = reader.getInt32(distributionHistoryValueTypeIdIdx);
		}
		reader.close();

		return result;
	}

	@Override
    public EntityElement modify(EntityElement item)
    		throws Exception
    {
    	return null;
    }

    //endregion

    //region Private Methods


	private List<DbParameter> createParamsForValueType(Integer distributionHistoryFactTypeId)
	{
		List<DbParameter> parameters = new ArrayList<DbParameter>();

		// The name given here must equal the placeholder text in
		// SelectDistributionHistoryValueTypeIdQuery, or the value is never bound to the query.
		DbParameterSingleValue distributionHistoryFactTypeIdParam =
				this.createParameter(DistributionHistoryFactDefinitionIdParamName, DbType.Integer, distributionHistoryFactTypeId);
		parameters.add(distributionHistoryFactTypeIdParam);

		return parameters;
	}

    //region Select

	private static final String SelectDistributionHistoryValueTypeIdQuery =
			"select " +
			"\tdhft.DistributionHistoryValueTypeId " +
			"from " +
			"\tdbo_DistributionHistoryFactDefinition dhfd " +
			"\tinner join dbo_DistributionHistoryFactType dhft " +
			" on dhft.DistributionHistoryFactTypeId = dhfd.DistributionHistoryFactTypeId " +
			"where " +
			"\tdhfd.DistributionHistoryFactDefinitionId = @DistributionHistoryFactDefinitionId";

	/**
	 * Must match the column selected as dhft.DistributionHistoryValueTypeId, since getOrdinal
	 * looks the column up by this name.
	 */
	private static final String DistributionHistoryValueTypeIdText =
			"DistributionHistoryValueTypeId";

	private static final String DistributionHistoryFactDefinitionIdParamName =
			"@DistributionHistoryFactDefinitionId";

    //endregion

    //endregion
}
