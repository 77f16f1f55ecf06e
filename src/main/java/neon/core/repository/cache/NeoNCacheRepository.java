/*
 * Runs two raw SQL statements against the frm_NeoNCache table through the inherited _connector.
 * deleteAll empties the table, and shouldRefreshCache reports whether the table holds any row.
 */
package neon.core.repository.cache;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import neon.core.repository.GenericBaseDbEntityRepository;

public class NeoNCacheRepository extends GenericBaseDbEntityRepository<EntityElement> 
{
	private static final String DeleteAllQuery = "delete from frm_NeoNCache";
	
	private static final String CountQuery = "select count(1) as RowCount from frm_NeoNCache";
	
	public NeoNCacheRepository(RepositoryIdentity repositoryIdentity) throws Exception 
	{
		super(repositoryIdentity);
	}

	public void deleteAll() throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(DeleteAllQuery);
		
		_connector.executeNonQuery(query);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception 
	{
		return  null;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception 
	{
		return null;
	}

	/**
	 * Counts the rows of the cache table and returns true only when the count is above zero, so a
	 * null scalar or a count of 0 both give false.
	 */
	public boolean shouldRefreshCache() throws LibraryException 
	{
		boolean output = false;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(CountQuery);
		
		Integer count = null;
		
		// the count may come back as Long or Integer
		Object scalar = this._connector.executeScalar(query);
		// The scalar is narrowed to Integer: a Long of 3 becomes 3 and yields true, while a scalar
		// of any type other than Long or Integer fails the cast with ClassCastException.
		if(scalar != null)
			if(scalar instanceof Long)
				count = ((Long)scalar).intValue();
			else
				count = (Integer)scalar;
		
		if (count != null && count > 0)
			output = true;
		
		return output;
	}
}
