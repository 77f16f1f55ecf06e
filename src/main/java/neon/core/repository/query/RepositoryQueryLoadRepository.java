/*
 * Loads every row that the fixed query returns from frm_RepositoryQuery and turns each one into a
 * RepositoryQuery. load checks its parameter and builds a DbExecuteSingleQuery with the repository
 * id bound as @repositoryId. It runs that query through the shared connector taken from
 * DataBaseManager and passes the reader to createRepositoryQuery, which maps the rows and closes
 * the reader.
 */
package neon.core.repository.query;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;
import zallatia.repository.RepositoryPlace;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.RepositoryQuery;

public class RepositoryQueryLoadRepository implements ILoadRepository<List<RepositoryQuery>>
{
    private static final String SELECT_QUERY = 
            "SELECT RepositoryQueryId, RepositoryId, Query, IsDynamic, RepositoryPlaceId, ExternalDataSourceId " +
            "FROM frm_RepositoryQuery"; 

    public List<RepositoryQuery> load(ILoadRepositoryParameter parameter) throws Exception
    {
        // The cast runs before the null check. A null parameter passes the cast and reaches the
        // check, but a parameter of any other ILoadRepositoryParameter type throws
        // ClassCastException here.
        RepositoryQueryLoadRepositoryParameter repositoryParameter = (RepositoryQueryLoadRepositoryParameter)parameter;

        if (repositoryParameter == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(SELECT_QUERY);
        // getRepositoryId returns a boxed Integer that stays null when the no-argument parameter
        // constructor was used, and this method does not check it before binding.
        dbQuery.addSingleParameter("@repositoryId", DbType.Integer, repositoryParameter.getRepositoryId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);

        // createRepositoryQuery owns the reader from here on and closes it itself, so load has no
        // finally block of its own.
        List<RepositoryQuery> result = createRepositoryQuery(reader);

        return result;
    }

    private List<RepositoryQuery> createRepositoryQuery(IDataReader reader)
    {
        List<RepositoryQuery> result = new ArrayList<RepositoryQuery>();

        try
        {
            // Each column ordinal is resolved by name once and then reused for every row in the
            // loop.
            int repositoryQueryIdIdx = reader.getOrdinal("RepositoryQueryId");
            int repositoryIdIdx = reader.getOrdinal("RepositoryId");
            int queryIdx = reader.getOrdinal("Query");
            int isDynamicIdx = reader.getOrdinal("IsDynamic");
            int repositoryPlaceIdIdx = reader.getOrdinal("RepositoryPlaceId");
            int externalDataSourceIdIdx = reader.getOrdinal("ExternalDataSourceId");

            while(reader.read())
            {
                Integer repositoryId = reader.getInt32(repositoryIdIdx);
                Integer repositoryQueryId = reader.getInt32(repositoryQueryIdIdx);
                String queryText = reader.getString(queryIdx);
                boolean isDynamic = reader.getBoolean(isDynamicIdx);
                // RepositoryPlaceId and ExternalDataSourceId are read with the nullable getter, so
                // a null can reach RepositoryPlace.getType and the RepositoryQuery constructor.
                // The other four columns use the non-null getters.
                RepositoryPlace repositoryPlace = RepositoryPlace.getType(reader.getNInt32(repositoryPlaceIdIdx));      
                Integer externalDataSourceId = reader.getNInt32(externalDataSourceIdIdx);

                RepositoryQuery query = new RepositoryQuery(repositoryId, repositoryQueryId, queryText, isDynamic, repositoryPlace, externalDataSourceId);
                result.add(query);
            }
        }
        finally
        {
            // The reader is closed in finally even if mapping a row throws. In that case the
            // partly filled list is dropped along with the exception.
            reader.close();
        }

        return result;
    }
}
