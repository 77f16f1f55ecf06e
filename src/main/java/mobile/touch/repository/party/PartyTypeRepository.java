/*
 * Reads party types from dbo_PartyType and does not write them. find binds the identity into the
 * select, reads the first row, and makes a second lookup through RegisteredIdentifierRepository
 * for the identifier types registered to that party type before it builds a PartyType. modify
 * returns an Unchanged entity as it is. It throws a translated LibraryException for New, Changed,
 * Deleted and any other state, so no state change reaches the database.
 */
package mobile.touch.repository.party;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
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
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.PartyType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class PartyTypeRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * No WHERE clause here; bindParameters adds the filter derived from the entity identity.
     */
    private static final String SelectQuery =
            "select " +
            "PartyTypeId, " +
            "Name, " +
            "Description, " +
            "IsPerson " +
            "from dbo_PartyType";

    public PartyTypeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();
        String query = bindParameters(PartyTypeRepository.SelectQuery, entityIdentity, dbParameterList);

        dbExecuteSingleQuery.setQueryTemplate(query);
        dbExecuteSingleQuery.setParameterList(dbParameterList);

        // Unlike the other find methods, this one does not use the inherited _connector. It takes
        // its connector from the DataBaseManager singleton.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector idbConnector = dbManager.getDbConnector();
        IDataReader reader = idbConnector.executeReader(dbExecuteSingleQuery);
        PartyType entity = null;

        // Only the first row is used; with no row, entity stays null and find returns null.
        if (reader.nextResult())
        {
            final int partyTypeIdIdx = reader.getOrdinal("PartyTypeId");
            final int nameIdx = reader.getOrdinal("Name");
            final int descriptionIdx = reader.getOrdinal("Description");
            final int isPersonIdx = reader.getOrdinal("IsPerson");

            final int id = reader.getInt32(partyTypeIdIdx);
            final String name = reader.getString(nameIdx);
            // Description is read with getNString, while Name is read with getString.
            final String description = reader.getNString(descriptionIdx);
            final boolean isPerson = reader.getBoolean(isPersonIdx);

            // This lookup runs while the reader is still open. It is keyed by the numeric value of
            // EntityType.PartyType and the id of this row, and its map is stored in the new
            // PartyType.
            final Map<Integer, String> registeredIdentifierTypeUseMap = this.getRegisteredIdentifierTypeUseMap(
                                                EntityType.PartyType.getValue(), id);

            entity = new PartyType(id, name, description, isPerson, registeredIdentifierTypeUseMap);
        }

        reader.close();

        return entity;
    }

    @Override
    public EntityElement modify(EntityElement entity)
            throws LibraryException
    {
        // modify never writes to the database: state only decides whether the entity is returned
        // or rejected.
        switch (entity.getState())
        {
            case Changed:
            case New:
            case Deleted:
            {
                // translate receives a key, the Polish message "the entity cannot be modified" and
                // the Error context; the result becomes the exception message.
                throw new LibraryException(Dictionary.getInstance().translate(
                        "4d073e8b-6d53-4eb1-a58c-2aa1168eafc4", "Encja nie może zostać zmodyfikowana.",
                        ContextType.Error));
            }
            // An entity with no pending change needs no write, so the same instance is returned.
            case Unchanged:
            {
                return entity;
            }
            // Any other state value is rejected with the "unsupported entity state" message.
            default:
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                        "dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.",
                        ContextType.Error));
            }
        }
    }

    /**
     * Creates a RegisteredIdentifierRepository with a null identity on every call and delegates to
     * it. entityId carries the entity type value and entityElementId the party type id.
     */
    private Map<Integer, String> getRegisteredIdentifierTypeUseMap(Integer entityId, Integer entityElementId)
            throws Exception
    {
        RegisteredIdentifierRepository registeredIdentifierRepository = new RegisteredIdentifierRepository(null);
        return registeredIdentifierRepository.getRegisteredIdentifierTypeMap(entityId, entityElementId);
    }

}
