/*
 * Runs a repository read described by identity, request info, entity data, sort and filter
 * settings, and returns the whole result set as in-memory data. RepositoryDbQueryManager builds
 * the SQL, and this class only executes it.
 */
package neon.core.repository;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

public class CommonDbRepository
{
    public static IData getData(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager,
            FilterManager filterManager) throws Exception
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = RepositoryDbQueryManager.prepareQueryParameters(identity, clientRequestInfo, entityData, sortManager,
                filterManager);
        // A null query means the builder produced nothing, so a LibraryException with a
        // dictionary-translated error message is thrown instead of executing anything.
        if (dbExecuteSingleQuery == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        // The full result is materialised into a DataTable and wrapped in Data, so all rows are
        // held in memory at once.
        DataTable dataTable = connector.executeDataTable(dbExecuteSingleQuery);
        final IData result = new Data(dataTable);
        return result;
    }
}
