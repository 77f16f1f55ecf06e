/*
 * Stores and loads email addresses kept in dbo_AddressEmail together with their party links in
 * dbo_PartyAddress. Reads join the two tables so that each EmailAddress also carries the link's
 * UseName and Ordinal; findList limits rows to one party and keys them by id. modify dispatches on
 * the entity state to insert, update or delete, and runs each insert and each update in its own
 * connector transaction. deleteList and modifyList call modify for each address and pass the
 * matching link change to a PartyAddressRepository. Each of them calls that repository's commit
 * once, after the loop.
 */
package mobile.touch.repository.party;

import zallatia.common.Date;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.EmailAddress;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class EmailAddressRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Single-row select; find passes it to bindParameters together with the identity to get the
     * query that is run.
     */
    private static final String SelectQuery =
        "select ade.AddressEmailId, ade.ValidFrom, ade.ValidTo, ade.Email, pad.UseName, pad.Ordinal from dbo_AddressEmail ade join dbo_PartyAddress pad on pad.AddressId = ade.AddressEmailId";
    private static final String SelectListQuery =
        "select ade.AddressEmailId, ade.ValidFrom, ade.ValidTo, ade.Email, pad.UseName, pad.Ordinal from dbo_AddressEmail ade inner join dbo_PartyAddress pad on pad.AddressId = ade.AddressEmailId " +
            "and pad.EntityId = 40 and pad.PartyId = @PartyId ";

    /**
     * Table name given to the table pool when an insert needs a fresh id.
     */
    private static final String TableName = "dbo_AddressEmail";
    private static final String InsertQuery =
        "insert into dbo_AddressEmail (AddressEmailId, ValidFrom, ValidTo, Email) values (@AddressEmailId, @ValidFrom, @ValidTo, @Email)";
    private static final String UpdateQuery = "update dbo_AddressEmail set ValidFrom = @ValidFrom, ValidTo = @ValidTo, Email = @Email where AddressEmailId = @AddressEmailId";
    private static final String DeleteQuery = "delete from dbo_AddressEmail where AddressEmailId = @AddressEmailId";

    public EmailAddressRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    public void deleteList(List<EmailAddress> addressList, int partyId) throws Exception
    {
        // The link repository is created for the email address entity type; its commit is called
        // once after every address in the list has been handled.
        PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.EmailAddress.getValue());

        for (EmailAddress emailAddress : addressList)
        {
            emailAddress.setState(EntityState.Deleted);
            // UseName and ordinal are read before modify, which deletes the row through
            // deleteEntity and returns null.
            String useName = emailAddress.getUseName();
            Integer ordinal = emailAddress.getOrdinal();

            this.modify(emailAddress);
            // The link is deleted using the same address id, party, use name and ordinal.
            partyAddressRepository.modifyLink(EntityState.Deleted, emailAddress.getId(), partyId, useName, ordinal);
        }

        partyAddressRepository.commit();
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();
        String queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters);
        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameters);
        IDataReader reader = _connector.executeReader(query);
        EmailAddress emailAddress = null;

        // Only the first row is used; with no row the method returns null. createEntity already
        // sets the entity to Unchanged.
        if (reader.nextResult())
        {
            int[] indexes = createIndexTable(reader);
            emailAddress = createEntity(reader, indexes);
        }
        reader.close();
        return emailAddress;
    }

    public Map<Integer, EmailAddress> findList(int partyId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue parameterSingleValue;

        parameterSingleValue = createParameter("@PartyId", DbType.Integer, partyId);
        parameters.add(parameterSingleValue);

        query.setQueryTemplate(SelectListQuery);
        query.setParameterList(parameters);

        IDataReader reader = _connector.executeReader(query);
        // Keyed by address id; a repeated id replaces the earlier entry because HashMap.put keeps
        // the last value.
        Map<Integer, EmailAddress> emailAddressList = new HashMap<Integer, EmailAddress>();

        int[] indexes = createIndexTable(reader);

        while (reader.nextResult())
        {
            EmailAddress emailAddress = createEntity(reader, indexes);
            emailAddress.setState(EntityState.Unchanged);
            emailAddressList.put(emailAddress.getId(), emailAddress);
        }

        reader.close();
        return emailAddressList;
    }

    @Override
    public EntityElement modify(EntityElement entityElement) throws Exception
    {
        // New inserts, Changed updates, Deleted deletes and yields null from deleteEntity,
        // Unchanged does nothing, and any other state raises a translated LibraryException.
        switch (entityElement.getState())
        {
            case Unchanged:
                break;
            case New:
                entityElement = insertEntity((EmailAddress) entityElement);
                break;
            case Changed:
                entityElement = updateEntity((EmailAddress) entityElement);
                break;
            case Deleted:
                entityElement = deleteEntity((EmailAddress) entityElement);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
        }
        return entityElement;
    }

    public void modifyList(List<EmailAddress> addressList, int partyId) throws Exception
    {
        PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.EmailAddress.getValue());

        for (EmailAddress emailAddress : addressList)
        {
            // The state is captured before modify because insertEntity and updateEntity reset it
            // to Unchanged, and modifyLink is given this original state.
            EntityState entityState = emailAddress.getState();

            /* Sets address deleted when after edition it's not meeting requirements */
            if (entityState.equals(EntityState.Changed) && !emailAddress.isNew())
            {
                // A Changed address that is not new, is primary and no longer passes canBeSaved is
                // deleted together with its link instead of being updated.
                if (emailAddress.isPrimary() && !emailAddress.canBeSaved())
                {
                    entityState = EntityState.Deleted;
                    emailAddress.setState(entityState);
                    String useName = emailAddress.getUseName();
                    Integer ordinal = emailAddress.getOrdinal();

                    this.modify(emailAddress);
                    partyAddressRepository.modifyLink(EntityState.Deleted, emailAddress.getId(), partyId, useName, ordinal);
                    continue;
                }
            }

            /* Omit address when it's new and isn't meeting requirements */
            if (emailAddress.getState() == EntityState.New && !emailAddress.canBeSaved())
            {
                continue;
            }

            String useName = emailAddress.getUseName();
            Integer ordinal = emailAddress.getOrdinal();

            this.modify(emailAddress);
            // Called after modify, so for an insert it receives the id set by insertEntity, which
            // may have come from the table pool.
            partyAddressRepository.modifyLink(entityState, emailAddress.getId(), partyId, useName, ordinal);
        }

        partyAddressRepository.commit();
    }

    private EmailAddress createEntity(IDataReader reader, int[] indexes) throws Exception
    {
        // Positions 0 to 5 follow the order in which createIndexTable lists the columns.
        int id = reader.getInt32(indexes[0]);
        Date validFrom = reader.getDateTime(indexes[1]);
        // ValidTo and Ordinal may be null; ValidFrom, Email and UseName are read with the required
        // getters.
        Date validTo = reader.getNDateTime(indexes[2]);
        String email = reader.getString(indexes[3]);
        String useName = reader.getString(indexes[4]);
        Integer ordinal = reader.getNInt32(indexes[5]);

        EmailAddress emailAddress = new EmailAddress(id, validFrom, validTo, email, useName, false);
        emailAddress.setOrdinal(ordinal);
        emailAddress.setState(EntityState.Unchanged);

        return emailAddress;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        int[] indexes = new int[]{
            reader.getOrdinal("AddressEmailId"),
            reader.getOrdinal("ValidFrom"),
            reader.getOrdinal("ValidTo"),
            reader.getOrdinal("Email"),
            reader.getOrdinal("UseName"),
            reader.getOrdinal("Ordinal")
        };

        return indexes;
    }

    /**
     * The id is passed separately so insertEntity can bind a pooled id before it is stored on the
     * entity.
     */
    private List<DbParameter> createParams(EmailAddress emailAddress, Integer id)
    {
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue parameterSingleValue;

        parameterSingleValue = createParameter("@AddressEmailId", DbType.Integer, id);
        parameters.add(parameterSingleValue);

        parameterSingleValue = createParameter("@ValidFrom", DbType.DateTime, emailAddress.getValidFrom());
        parameters.add(parameterSingleValue);

        parameterSingleValue = createParameter("@ValidTo", DbType.DateTime, emailAddress.getValidTo());
        parameters.add(parameterSingleValue);

        String emailValue = emailAddress.getEmail();
        // A missing email is written as an empty string rather than as a null parameter.
        if (emailValue == null)
        {
            emailValue = "";
        }

        parameterSingleValue = createParameter("@Email", DbType.Text, emailValue);
        parameters.add(parameterSingleValue);

        return parameters;
    }

    private EmailAddress deleteEntity(EmailAddress emailAddress) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue parameterSingleValue;

        parameterSingleValue = createParameter("@AddressEmailId", DbType.Integer, emailAddress.getId());
        parameters.add(parameterSingleValue);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameters);

        _connector.executeNonQuery(query);

        // Returns null, which modify then returns for deleted entities.
        return null;
    }

    private EmailAddress insertEntity(EmailAddress emailAddress) throws Exception
    {
        try
        {
            // When canBeSaved is false, nothing is written, no transaction is opened, and the
            // entity is returned still in the New state.
            if (emailAddress.canBeSaved() == true)
            {
                Integer id;
                _connector.beginTransaction();
                DbExecuteSingleQuery query = new DbExecuteSingleQuery();

                id = emailAddress.getId();

                // An id of 0 means none has been assigned yet, so the next unique id for
                // dbo_AddressEmail is taken from the table pool; a non-zero id is used as given.
                if (id.intValue() == 0)
                {
                    TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                    TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);

                    id = tablePool.getTableUniqueId();
                }

                query.setQueryTemplate(InsertQuery);
                List<DbParameter> parameters = createParams(emailAddress, id);
                query.setParameterList(parameters);

                _connector.executeNonQuery(query);

                // The id and the Unchanged state are set only after the insert has run and before
                // the commit.
                emailAddress.setId(id);
                emailAddress.setState(EntityState.Unchanged);

                _connector.commitTransaction();
            }

            return emailAddress;
        }
        catch (Exception ex)
        {
            // Any failure rolls the transaction back and rethrows the same exception.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    private EmailAddress updateEntity(EmailAddress emailAddress) throws Exception
    {
        try
        {
            // The update runs in its own transaction and leaves the entity Unchanged on success; a
            // failure rolls back and rethrows.
            _connector.beginTransaction();
            int id = emailAddress.getId();
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> parameters = createParams(emailAddress, id);
            query.setParameterList(parameters);

            _connector.executeNonQuery(query);

            emailAddress.setId(id);
            emailAddress.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }

        return emailAddress;
    }
}
