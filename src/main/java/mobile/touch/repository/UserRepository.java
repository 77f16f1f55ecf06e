/*
 * Loads the logged-in application user from dbo_AppUser and returns the service login stored in
 * the same table. find reads the first row that SelectQuery returns, optionally narrowed by
 * parameters the base class derives from an EntityIdentity. It maps that row's columns into a
 * LoggedUser and asks PartyRoleRepository for the party id behind the user's party role id. Both
 * queries run on the connector taken from the DataBaseManager singleton at call time. The
 * repository is read-only, and modify always throws.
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

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Klasa sluzy do obslugi  tabeli - AppUser w bazie danych.
 *
 */
public class UserRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{

    /**
     * The text has no where clause of its own; find narrows it only through bindParameters when an
     * identity is given, and keeps just the first row it gets back.
     */
    private static final String SelectQuery =
            "select " +
                    "PartyRoleId, " +
                    "Login, " +
                    "Password, " +
                    "OrgStructureEntryId, " +
                    "IsAllowed, " +
                    "IsCurrentUser, " +
                    "DictionaryId, " +
                    "IsSuperUser " +
                    "from " +
                    "dbo_AppUser";

    /**
     * No filter is applied, so getServiceLogin gets the ServiceLogin value of whichever row the
     * scalar call takes first.
     */
    private static final String SelectServiceLoginQuery =
            "select " +
                    "ServiceLogin " +
                    "from " +
                    "dbo_AppUser";

    public UserRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString;

        // A null identity skips binding, so the unfiltered query runs and the first row returned
        // becomes the user.
        if (entityId != null)
        {
            // bindParameters from the base class returns the query text to run and adds the
            // matching values to parameterList.
            queryString = this.bindParameters(SelectQuery,
                    entityId, parameterList);
        }
        else
        {
            queryString = SelectQuery;
        }

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);
        LoggedUser entityElement = null;
        // The try starts once the reader exists, so the finally block closes it even when a
        // getter, the party lookup or the LoggedUser constructor throws.
        try
        {

        if (reader.nextResult())
        {
            // Ordinals are looked up by column name, so the select list can be reordered without
            // changing this mapping.
            int idOrdinal = reader.getOrdinal("PartyRoleId");
            int loginDateOrdinal = reader.getOrdinal("Login");
            int passwordOrdinal = reader.getOrdinal("Password");
            int orgStructureEntryIdOrdinal = reader.getOrdinal("OrgStructureEntryId");
            int isAllowedOrdinal = reader.getOrdinal("IsAllowed");
            int isCurrentUserOrdinal = reader.getOrdinal("IsCurrentUser");
            int dictionaryIdOrdinal = reader.getOrdinal("DictionaryId");
            int superUserOrdinal = reader.getOrdinal("IsSuperUser");

            // PartyRoleId serves both as the user id given to LoggedUser and as the key for the
            // party lookup below.
            int id = reader.getInt32(idOrdinal);
            String login = reader.getString(loginDateOrdinal);
            String password = reader.getString(passwordOrdinal);
            int orgStructureEntryId = reader.getInt32(orgStructureEntryIdOrdinal);
            boolean isAllowed = reader.getBoolean(isAllowedOrdinal);
            boolean isCurrentUser = reader.getBoolean(isCurrentUserOrdinal);
            int dictionaryId = reader.getInt32(dictionaryIdOrdinal);
            boolean superUser = reader.getBoolean(superUserOrdinal);

            //partyrole
            PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
            // Runs a second query for the party behind this party role while the user reader is
            // still open.
            Integer partyId = partyRoleRepository.getPartyId(id);

            entityElement = new LoggedUser(id, partyId, login, password, orgStructureEntryId,
                    isAllowed, isCurrentUser, dictionaryId, superUser);
            // Set after construction so the freshly read user is marked as matching its stored
            // row.
            entityElement.setState(EntityState.Unchanged);
        }

        }
        finally
        {
            reader.close();
        }

        // Null when the query returned no rows.
        return entityElement;
    }

    public String getServiceLogin()
            throws Exception
    {
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();

        // executeScalar gets the SQL text directly, with no query object or parameters.
        String serviceLogin = (String) dbManager.getDbConnector().executeScalar(SelectServiceLoginQuery);

        return serviceLogin;
    }

    @Override
    public EntityElement modify(EntityElement entity)
            throws LibraryException
    {
        // Dictionary.translate receives a key, a Polish message saying the entity cannot be
        // modified, and the Error context; the translated text becomes the exception message.
        throw new LibraryException(
                Dictionary.getInstance().translate("f51b125c-3d95-46cd-bfe9-88b539d9402c",
                        "Encja nie może zostać zmodyfikowana.",
                        ContextType.Error));
    }
}
