/*
 * Loads one row of frm_RepositoryQuery as a read-only RepositoryQuery entity. find passes the
 * select text, the requested identity and an empty parameter list to the inherited bindParameters.
 * It then runs the returned text with that list through the shared database connector and maps the
 * first row into an entity marked Unchanged. modify returns an Unchanged entity as it is and
 * throws for every other state, so entities from this repository can be read but not saved.
 */
package mobile.touch.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.RepositoryPlace;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.RepositoryQuery;

public class RepositoryQueryRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * The column names must stay in step with the getOrdinal lookups in find; the text has no
     * filter of its own, so any narrowing to one identity is left to bindParameters.
     */
    private static final String SELECT_QUERY = "select RepositoryQueryId, " +
            "RepositoryId, " +
            "Query, " +
            "RepositoryPlaceId, " +
            "ExternalDataSourceId " +
            "from frm_RepositoryQuery";

    public RepositoryQueryRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The list starts empty; the text that bindParameters returns and the list it was given
        // are both handed to the query below.
        String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        // The connector comes from the process-wide DataBaseManager singleton rather than from
        // this repository.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        // The reader is opened before the try, so if executeReader throws there is nothing to
        // close.
        IDataReader reader = connector.executeReader(query);
        RepositoryQuery entityElement = null;
        try
        {
        // Only the first row is read; with no rows, find returns null, and any extra rows are
        // ignored.
        if (reader.nextResult())
        {
            int repositoryQueryIdOrdinal = reader.getOrdinal("RepositoryQueryId");
            int repositoryIdOrdinal = reader.getOrdinal("RepositoryId");
            int queryOrdinal = reader.getOrdinal("Query");
            int repositoryPlaceIdIdx = reader.getOrdinal("RepositoryPlaceId");
            int externalDataSourceIdIdx = reader.getOrdinal("ExternalDataSourceId");


            int repositoryQueryId = reader.getInt32(repositoryQueryIdOrdinal);
            int repositoryId = reader.getInt32(repositoryIdOrdinal);
            String queryStr = reader.getString(queryOrdinal);
            // The nullable column value is passed straight to RepositoryPlace.getType.
            RepositoryPlace repositoryPlace = RepositoryPlace.getType(reader.getNInt32(repositoryPlaceIdIdx));
            Integer externalDataSourceId = reader.getNInt32(externalDataSourceIdIdx);

            entityElement = new RepositoryQuery(repositoryId, repositoryQueryId, queryStr, false, repositoryPlace, externalDataSourceId);
            // Marking the entity Unchanged is what lets it pass through modify without an
            // exception.
            entityElement.setState(EntityState.Unchanged);
        }
        }
        finally
        {
            // Closing here releases the reader even when reading a column or building the entity
            // throws.
            reader.close();
        }
        return entityElement;
    }

    @Override
    public EntityElement modify(EntityElement item) throws LibraryException
    {
        // Only Unchanged is accepted, so New, Changed and Deleted entities all fail with the same
        // error.
        switch (item.getState())
        {
            case Unchanged:
                return item;
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("ece1c6a2-2095-4c09-9905-15bfae3525c2",
                        "Encja nie może zostać zmodyfikowana.", ContextType.Error));
            // Catches any state value not listed above, with its own translated message.
            default:
                throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                        "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }
}
