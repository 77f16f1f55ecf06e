/*
 * A read-only repository whose find reports one database property: it runs a scalar query on
 * dbo_AppUser and tells DatabaseInfo whether that query returned null. modify accepts only
 * unchanged elements, so nothing is ever written.
 */
package neon.core.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import neon.core.entity.DatabaseInfo;

public class DatabaseInfoRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectQuery = "select PartyRoleId from dbo_AppUser limit 1";

    public DatabaseInfoRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        // executeScalar takes the first row's PartyRoleId, so the result is null when dbo_AppUser
        // has no rows or that first value is null; the entityIdentity argument is not used.
        Object result;
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        result = connector.executeScalar(SelectQuery);

        DatabaseInfo databaseInfo = new DatabaseInfo(result == null);

        return databaseInfo;
    }

    @Override
    public EntityElement modify(EntityElement item) throws LibraryException
    {
        // New, Changed and Deleted items are rejected with a translated error, Unchanged ones are
        // returned as they are, and any other state raises a separate translated error.
        switch (item.getState())
        {
        case New:
        case Changed:
        case Deleted:
            throw new LibraryException(Dictionary.getInstance().translate("ece1c6a2-2095-4c09-9905-15bfae3525c2", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
        case Unchanged:
            return item;
        default:
            throw new LibraryException(
                    Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }
}
