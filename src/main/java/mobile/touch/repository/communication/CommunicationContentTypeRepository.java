/*
 * Reads communication content type records from the dbo_CommunicationContentType table and accepts
 * no writes. find runs a parameterized select built by the inherited bindParameters and turns the
 * first row into a CommunicationContentType marked Unchanged. findName fetches only the Name
 * column as a scalar value. modify hands Unchanged entities straight back and throws a
 * LibraryException for every other state. Both read methods run their queries through the
 * inherited _connector.
 */
package mobile.touch.repository.communication;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.CommunicationContentType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class CommunicationContentTypeRepository
        extends GenericBaseDbEntityRepository<EntityElement> {

    /**
     * This has no filter of its own; find passes it to bindParameters with the identity and the
     * parameter list, and runs the text that call returns instead.
     */
    private static final String SelectQuery
            = "select CommunicationContentTypeId, Name, Description, EntityId from dbo_CommunicationContentType";
    private static final String SelectNameQuery
            = "select Name from dbo_CommunicationContentType " +
            "where CommunicationContentTypeId = @CommunicationContentTypeId";

    public CommunicationContentTypeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception {

        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception {
        // If the query yields no row, this stays null, so a missing id gives a null result rather
        // than an exception.
        CommunicationContentType result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        IDataReader reader = _connector.executeReader(query);

        // At most one row is mapped, so find returns a single entity or null.
        if(reader.nextResult()){
            int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
            int nameOrdinal = reader.getOrdinal("Name");
            int descriptionOrdinal = reader.getOrdinal("Description");
            int entityIdOrdinal = reader.getOrdinal("EntityId");

            int communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal);
            String name = reader.getString(nameOrdinal);
            String description = reader.getNString(descriptionOrdinal);
            // EntityId goes into an Integer, so a null column value can be held as null.
            Integer entityId = reader.getNInt32(entityIdOrdinal);

            result = new CommunicationContentType(communicationContentTypeId, name, description, entityId);
            // Marking the loaded entity Unchanged is what lets it pass through modify without
            // throwing.
            result.setState(EntityState.Unchanged);
        }
        reader.close();

        return result;
    }

    public String findName(Integer communicationContentTypeId) throws LibraryException {
        String result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationContentTypeIdParam
                = createParameter("@CommunicationContentTypeId", DbType.Integer, communicationContentTypeId);
        parameterList.add(communicationContentTypeIdParam);

        query.setQueryTemplate(SelectNameQuery);
        query.setParameterList(parameterList);
        Object scalar = _connector.executeScalar(query);

        // A null scalar leaves result null. Any other value is cast, so the Name column must come
        // back as a String or the cast throws.
        if(scalar != null){
            result = (String)scalar;
        }
        return result;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception {

        // Only Unchanged succeeds. A new entity, or one edited after loading, always throws, so
        // this repository never saves anything.
        switch (item.getState()){
            case Unchanged:
                return item;

            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(
                        Dictionary.getInstance().translate(
                                "4d073e8b-6d53-4eb1-a58c-2aa1168eafc4",
                                "Encja nie może zostać zmodyfikowana.",
                                ContextType.Error));

            // Covers any EntityState value other than the four listed above.
            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate(
                                "dc955ec5-c701-496c-83c2-6c669dd84658",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error));
        }
    }
}
