/*
 * Reads and writes rows of dbo_PartyRoleOwner, which link a party role to an app user through an
 * owner type, and keeps related party data in step when those rows change. Reads go through find,
 * findList and findOwner, which run the SQL, map columns with the index table from
 * createIndexTable and return PartyRoleOwner objects; findUserOwnsThisPartyRole and isOwner answer
 * ownership questions straight from SQL. Writes enter through modify, which dispatches on entity
 * state to insertEntity, updateEntity or deleteEntity; these call createOrUpdateRelationship and
 * deleteUnusedRelationships to add or remove party relationships and adjust the role's supervisor.
 * _partyRoleId is set only by modifyList and _partyRole is set there too, so modifyList should run
 * first; a direct call to modify sees whatever the last modifyList left, or null.
 */
package mobile.touch.repository.partyroleowner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.PartyRelationship;
import mobile.touch.domain.entity.party.PartyRelationshipStereotype;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollectionsByStereotypeCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Entity repository on the generic base class; the inherited _connector runs every query and
 * transaction, and createParameter and bindParameters build parameters. One instance keeps the
 * role context of its last modifyList call between operations.
 */
public class PartyRoleOwnerRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Role id stored by modifyList; insertEntity copies it into owners whose PartyRoleId is 0, and
     * the relationship and supervisor code treat it as the role being edited. Nothing in this
     * class resets it.
     */
    private Integer _partyRoleId;
    /**
     * Role stored by modifyList; when null, createOrUpdateRelationship and deleteEntity load the
     * role by id and keep the loaded object here for later calls. Supervisor changes are made on
     * this object in memory; nothing in this class saves it.
     */
    private PartyRole _partyRole;

    public PartyRoleOwnerRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Looks up one owner by the identity's key: bindParameters adds the identity condition to
     * SELECT_QUERY and fills parameterList. Only the first row is mapped, with non-null getters,
     * and marked Unchanged so a later modify skips it; null is returned when the reader yields no
     * row.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        PartyRoleOwner entity = null;

        if (reader.nextResult() == true)
        {
            int[] indexTable = createIndexTable(reader);
            entity = createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    /**
     * Returns owners for the owner types defined for the role type, assigned or not. The left join
     * in SELECT_LIST_QUERY yields a row per type; rows with an existing owner are loaded, rows
     * without one become new owners built from partyRole, and are dropped when partyRole is null
     * or createOwner returns null. Three types with one assigned give up to three owners with
     * partyRole given, and one without it.
     */
    public List<PartyRoleOwner> findList(int partyRoleId, @NonNull Integer partyRoleTypeId, @Nullable PartyRole partyRole)
            throws Exception {
        List<PartyRoleOwner> result = new ArrayList<PartyRoleOwner>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_LIST_QUERY);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        query.addSingleParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);

        IDataReader reader = _connector.executeReader(query);
        int[] idx = createIndexTable(reader);

        // One map serves every row of this call and is passed on to PartyRoleOwner.createOwner; it
        // starts empty for each findList call.
        Map<Integer, Boolean> addressationCache = new HashMap<Integer, Boolean>();

        while (reader.read() == true) {
            PartyRoleOwner owner = createPartyRoleOwner(reader, idx, partyRole, addressationCache);

            if (owner != null) {
                result.add(owner);
            }
        }

        reader.close();

        return result;
    }

    /**
     * Loads the owner of one role for one owner type, or null when no row matches. Unlike findList
     * it passes no cache, so createPartyRoleOwner would hand createOwner a null map if
     * PartyRoleOwnerId came back null.
     */
    public PartyRoleOwner findOwner(int partyRoleId, int partyRoleOwnerTypeId, PartyRole partyRole) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = super.createParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        parameterList.add(identifier);

        DbParameterSingleValue typeIdentifier = super.createParameter("@PartyRoleOwnerTypeId", DbType.Integer,
                partyRoleOwnerTypeId);
        parameterList.add(typeIdentifier);

        query.setQueryTemplate(SELECT_FOR_PARTY_AND_TYPE_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        PartyRoleOwner result = null;

        if (reader.nextResult() == true)
        {
            int[] idx = createIndexTable(reader);
            result = createPartyRoleOwner(reader, idx, partyRole, null);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the distinct PartyRoleIds the user owns under the given owner definition, or under
     * primary owner types when the definition id is null. clientIds is a comma-separated id list
     * placed into the SQL text and must not be null, since replaceAll is called on it.
     */
    public Set<Integer> findUserOwnsThisPartyRole(Integer partyRoleOwnerDefinitionId, String clientIds, Integer userId) throws LibraryException {
        Set<Integer> result = new HashSet<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue partyRoleOwnerDefinitionIdParam = super.createParameter("@PartyRoleOwnerDefinitionId", DbType.Integer, partyRoleOwnerDefinitionId);
        parameterList.add(partyRoleOwnerDefinitionIdParam);

        DbParameterSingleValue userIdParam = super.createParameter("@AppUserId", DbType.Integer, userId);
        parameterList.add(userIdParam);

        // The id list is inlined into the SQL text, so only numeric list characters are kept.
        String safeClientIds = clientIds.replaceAll("[^0-9,\\-\\s]", "");
        // String.replace swaps both placeholder occurrences, the IN list and the quoted literal.
        // With "5,7" the filter becomes IN (5,7) OR '5,7'='-1', so only roles 5 and 7 count; with
        // "-1" the test '-1'='-1' is true and every role the user owns is returned.
        String q = SELECT_USER_OWNS_THIS_PARTY_ROLE.replace("@ClientsRoleId", safeClientIds);

        query.setQueryTemplate(q);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Each row's first column goes into a set, so a repeated id appears once in the result.
        while (reader.nextResult()) {
            result.add(reader.getInt32(0));
        }

        reader.close();

        return result;
    }

    /**
     * Counts owner rows linking the user to a client role and reports whether there is at least
     * one. A non-null communicationId takes precedence: the client role then comes from the
     * communication's CustomerPartyRoleId and clientPartyRoleId is ignored. A null
     * partyRoleOwnerDefinitionId makes both queries accept any primary owner type instead.
     */
    public boolean isOwner(@NonNull Integer userId, @Nullable Integer clientPartyRoleId,
                           @Nullable Integer communicationId, @Nullable Integer partyRoleOwnerDefinitionId)
            throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        if (communicationId != null) {
            query.setQueryTemplate(SELECT_IS_OWNER_FOR_COMMUNICATION_QUERY);
            query.addSingleParameter("@CommunicationId", DbType.Integer, communicationId);
        } else {
            query.setQueryTemplate(SELECT_IS_OWNER_QUERY);
            query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        }

        query.addSingleParameter("@UserId", DbType.Integer, userId);
        query.addSingleParameter("@PartyRoleOwnerDefinitionId", DbType.Integer, partyRoleOwnerDefinitionId);

        // The scalar is cast to Integer; a null result or a count of 0 gives false.
        Integer relationCount = (Integer)_connector.executeScalar(query);

        return ((relationCount != null) && (relationCount > 0));
    }

    /**
     * Persists one owner by its state and returns the same item for Unchanged, the saved item for
     * New and Changed, and null for Deleted because deleteEntity returns null. Any other state
     * raises a LibraryException with a translated message. Items in the New, Changed or Deleted
     * state must be PartyRoleOwner instances, or the cast fails.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        switch (item.getState())
        {
            case Unchanged:
                break;

            case New:
                item = insertEntity((PartyRoleOwner)item);
                break;

            case Changed:
                item = updateEntity((PartyRoleOwner)item);
                break;

            case Deleted:
                item = deleteEntity((PartyRoleOwner)item);
                break;

            default:
                throw new LibraryException(Dictionary.getInstance().translate("F398447D-199C-46E9-AF94-EA66CE5D44D1", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    /**
     * Stores the role and its id in the shared fields first, then passes every owner of every
     * stereotype collection to modify, so insertEntity and the relationship code see this role.
     * Owners are processed one by one; an exception stops the loop with the earlier owners already
     * persisted.
     */
    public void modifyList(PartyRoleOwnerCollectionsByStereotypeCollection partyRoleOwnerCollectionsByStereotypeCollection,
                           PartyRole partyRole, int partyRoleId)
            throws Exception {
        _partyRole = partyRole;
        _partyRoleId = partyRoleId;

        Collection<PartyRoleOwnerCollection> partyRoleOwnerCollections = partyRoleOwnerCollectionsByStereotypeCollection.values();

        for (PartyRoleOwnerCollection partyRoleOwnerCollection : partyRoleOwnerCollections) {
            Collection<PartyRoleOwner> partyRoleOwners = partyRoleOwnerCollection.values();

            for (PartyRoleOwner partyRoleOwner : partyRoleOwners) {
                modify(partyRoleOwner);
            }
        }
    }

    /**
     * Maps a row with the non-null getters and is used by find only; appUserId fills two
     * constructor arguments.
     */
    private PartyRoleOwner createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        Integer appUserId = reader.getInt32(indexTable[0]);
        Date changeDate = reader.getDateTime(indexTable[1]);
        Integer partyRoleId = reader.getInt32(indexTable[2]);
        Integer partyRoleOwnerId = reader.getInt32(indexTable[3]);
        Integer partyRoleOwnerTypeId = reader.getInt32(indexTable[4]);

        PartyRoleOwner result = new PartyRoleOwner(appUserId,changeDate,partyRoleId,partyRoleOwnerId,partyRoleOwnerTypeId, appUserId);

        return result;
    }

    /**
     * Ordinals in a fixed order; createEntity and createPartyRoleOwner read positions 0 to 4 in
     * exactly this order, so a new column must be appended here and read at the matching index.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = {
                reader.getOrdinal("AppUserId"),
                reader.getOrdinal("ChangeDate"),
                reader.getOrdinal("PartyRoleId"),
                reader.getOrdinal("PartyRoleOwnerId"),
                reader.getOrdinal("PartyRoleOwnerTypeId")
        };

        return result;
    }

    /**
     * After an owner is saved, links the owner's user to the role through a party relationship
     * and, for a primary attendant, may move the role's supervisor to that user. Returns at once
     * when the owner type cannot be resolved.
     */
    private void createOrUpdateRelationship(@NonNull PartyRoleOwner partyRoleOwner) throws Exception {
        PartyRoleOwnerType partyRoleOwnerType = getPartyRoleOwnerType(partyRoleOwner);

        if (partyRoleOwnerType == null) {
            return;
        }

        PartyRoleOwnerStereotype partyRoleOwnerStereotype = partyRoleOwnerType.getPartyRoleOwnerStereotype();
        PartyRoleRepository partyRoleRepository = (PartyRoleRepository) RepositoryFactory.getInstance().
                getEntityRepository(EntityType.PartyRole.getValue());

        Integer appUserId = partyRoleOwner.getAppUserId();
        Integer partyRoleTypeRelationshipId;
        PartyRelationshipStereotype partyRelationshipStereotype;
        Integer partyRoleTypeId;

        // PAYER uses the owner type's relationship type and the role type of the party role found
        // by partyRoleRepository.find(appUserId, null); every other stereotype uses the Service
        // relationship stereotype and the fixed role type id 11.
        switch (partyRoleOwnerStereotype)
        {
            case PAYER:
                partyRelationshipStereotype = null;
                partyRoleTypeRelationshipId = partyRoleOwnerType.getPartyRoleTypeRelationshipId();

                PartyRole secondPartyRole = (PartyRole) partyRoleRepository.find(appUserId, null);

                if (secondPartyRole != null) {
                    partyRoleTypeId = secondPartyRole.getPartyRoleTypeId();
                } else {
                    partyRoleTypeId = null;
                }
                break;

            default:
                partyRelationshipStereotype = PartyRelationshipStereotype.Service;
                partyRoleTypeRelationshipId = null;
                partyRoleTypeId = 11;
                break;
        }

        // The relationship is written only when the type allows automatic assignment, a role
        // context and a user exist, the second role type is known and there is a stereotype or a
        // relationship type. For PAYER that last test needs getPartyRoleTypeRelationshipId to be
        // non-null; for other stereotypes the Service stereotype always passes it.
        if (partyRoleOwnerType.getAutoUpdateAssignment() &&
                _partyRole != null &&
                appUserId != null &&
                partyRoleTypeId != null &&
                ((partyRelationshipStereotype != null) || (partyRoleTypeRelationshipId != null))) {
            // The shared role object gets the id held in _partyRoleId before its role type is read
            // for the relationship call.
            _partyRole.setId(_partyRoleId);

            partyRoleRepository.insertOrUpdateUserRelationship(_partyRoleId, _partyRole.getPartyRoleTypeId(), appUserId, partyRoleTypeId,
                    partyRelationshipStereotype, partyRoleTypeRelationshipId);
        }

        // For a primary ATTENDANT owner, the user becomes the role's supervisor when it is not
        // already and findAvailabilityList returns at least one entry for the user. The role is
        // loaded by Id when the shared field is empty, and the change stays in memory on
        // _partyRole.
        if (partyRoleOwnerStereotype == PartyRoleOwnerStereotype.ATTENDANT && appUserId != null) {
            if (partyRoleOwnerType.getIsPrimary()) {
                if (_partyRole == null) {
                    _partyRole = (PartyRole) partyRoleRepository.find(new EntityIdentity("Id", _partyRoleId));
                }

                if (_partyRole != null) {
                    Integer supervisorPartyRoleId = _partyRole.getSupervisorPartyRoleId();

                    TaskPartyList taskPartyList = new TaskPartyList(null);

                    Integer actionDefinitionAvailabilityId = partyRoleOwnerType.getActionDefinitionAvailabilityId();

                    List<Object[]> availabilityList = taskPartyList.findAvailabilityList(actionDefinitionAvailabilityId,
                            appUserId, true, true, null);

                    if ((supervisorPartyRoleId == null || !supervisorPartyRoleId.equals(appUserId)) &&
                            !availabilityList.isEmpty()) {
                        _partyRole.setSupervisorPartyRoleId(appUserId);
                    }
                }
            }
        }
    }

    /**
     * Builds the five named parameters used by both INSERT_QUERY and UPDATE_QUERY. The key comes
     * from id rather than the item because insertEntity may have just drawn a new id that is set
     * on the item only after the statement runs.
     */
    private List<DbParameter> createParams(PartyRoleOwner item,Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue appUserIdParam = super.createParameter("@AppUserId", DbType.Integer, item.getAppUserId());
        parameterList.add(appUserIdParam);

        DbParameterSingleValue changeDateParam = super.createParameter("@ChangeDate", DbType.DateTime, item.getChangeDate());
        parameterList.add(changeDateParam);

        DbParameterSingleValue partyRoleIdParam = super.createParameter("@PartyRoleId", DbType.Integer, item.getPartyRoleId());
        parameterList.add(partyRoleIdParam);

        DbParameterSingleValue identifierParam = super.createParameter("@PartyRoleOwnerId", DbType.Integer, id);
        parameterList.add(identifierParam);

        DbParameterSingleValue partyRoleOwnerTypeIdParam = super.createParameter("@PartyRoleOwnerTypeId", DbType.Integer, item.getPartyRoleOwnerTypeId());
        parameterList.add(partyRoleOwnerTypeIdParam);

        return parameterList;
    }

    /**
     * Turns one SELECT_LIST_QUERY row into an owner. The first four columns use nullable getters
     * because the left join leaves them null for unassigned types; the type id comes from the type
     * table and is read as non-null. With a PartyRoleOwnerId an existing owner is built, tied to
     * partyRole and marked Unchanged; without one a new owner is created for the type when
     * partyRole is given, otherwise null is returned.
     */
    @Nullable
    private PartyRoleOwner createPartyRoleOwner(IDataReader reader, int[] idx, @Nullable PartyRole partyRole,
                                                Map<Integer, Boolean> addressationCache)
            throws Exception {
        Integer appUserId = reader.getNInt32(idx[0]);
        Date changeDate = reader.getNDateTime(idx[1]);
        Integer partyRoleId = reader.getNInt32(idx[2]);
        Integer partyRoleOwnerId = reader.getNInt32(idx[3]);
        Integer partyRoleOwnerTypeId = reader.getInt32(idx[4]);

        PartyRoleOwner result;

        if (partyRoleOwnerId != null) {
            result = new PartyRoleOwner(appUserId, changeDate, partyRoleId, partyRoleOwnerId, partyRoleOwnerTypeId,
                    appUserId);
            result.setOwnerEntity(partyRole);
            result.setState(EntityState.Unchanged);
        } else if (partyRole != null) {
            PartyRoleOwnerType ownerType = PartyRoleOwnerType.find(partyRoleOwnerTypeId);
            result = PartyRoleOwner.createOwner(ownerType, partyRole, addressationCache);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Deletes the row by PartyRoleOwnerId, then, for owner types with AutoUpdateOwner, replaces
     * the role's supervisor if it was the removed user. Always returns null, which modify hands
     * back for deleted items.
     */
    private PartyRoleOwner deleteEntity(PartyRoleOwner item) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = super.createParameter("@PartyRoleOwnerId", DbType.Integer, item.getPartyRoleOwnerId());
        parameterList.add(identifier);

        query.setQueryTemplate(DELETE_QUERY);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        PartyRoleOwnerType partyRoleOwnerType = getPartyRoleOwnerType(item);

        if (partyRoleOwnerType != null && partyRoleOwnerType.getAutoUpdateOwner()) {
            Integer appUserId = item.getAppUserId();

            // The role is loaded only when the shared field is empty and the owner had a user; a
            // null appUserId could never match the supervisor id in the test below.
            if (_partyRole == null && appUserId != null) {
                PartyRoleRepository repository = new PartyRoleRepository(null);
                _partyRole = (PartyRole) repository.find(new EntityIdentity("Id", item.getPartyRoleId()));
            }

            if (_partyRole != null && _partyRole.getSupervisorPartyRoleId() != null
                    && _partyRole.getSupervisorPartyRoleId().equals(appUserId)) {
                TaskPartyList customerProfileRepository = new TaskPartyList(null);

                Integer newPartyRoleSupervisor = null;
                int partyRoleId = _partyRole.getId();
                Integer actionDefinitionAvailabilityId = partyRoleOwnerType.getActionDefinitionAvailabilityId();

                // The role's availability list is scanned for the first entry whose second column
                // differs from the removed user; that id becomes the new supervisor, or null when
                // none is found. With ids 12 then 30 and user 12 removed the result is 30; with
                // only 12 it is null.
                List<Object[]> partyRoleInCustomerProfile = customerProfileRepository.findAvailabilityList(
                        actionDefinitionAvailabilityId, partyRoleId, false, true, null);

                if (!partyRoleInCustomerProfile.isEmpty()) {
                    for (Object[] record : partyRoleInCustomerProfile) {
                        Integer id = (Integer) record[1];

                        if (!id.equals(appUserId)) {
                            newPartyRoleSupervisor = id;
                            break;
                        }
                    }
                }

                _partyRole.setSupervisorPartyRoleId(newPartyRoleSupervisor);
            }
        }

        // Cleanup acts only when the owner's user differs from its initial user, as checked in
        // deleteUnusedRelationships.
        deleteUnusedRelationships(item);

        return null;
    }

    /**
     * Removes party relationships left behind when a PAYER owner's user changes. Only owner types
     * with the PAYER stereotype and a relationship type are handled, and nothing happens when the
     * current and initial user ids are equal by Binding.objectsEqual.
     */
    private void deleteUnusedRelationships(@NonNull PartyRoleOwner partyRoleOwner) throws Exception {
        PartyRoleOwnerType partyRoleOwnerType = getPartyRoleOwnerType(partyRoleOwner);

        if (partyRoleOwnerType == null ||
                (!partyRoleOwnerType.getPartyRoleOwnerStereotype().equals(PartyRoleOwnerStereotype.PAYER)) ||
                (partyRoleOwnerType.getPartyRoleTypeRelationshipId() == null)) {
            return;
        }

        boolean objectsEqual = Binding.objectsEqual(partyRoleOwner.getAppUserId(),
                partyRoleOwner.getInitialAppUserId());

        try {
            if (!objectsEqual) {
                _connector.beginTransaction();

                PartyRoleRepository partyRoleRepository = (PartyRoleRepository) RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.PartyRole.getEntity());
                // The former user, from getInitialAppUserId, is the second party; its role type is
                // needed to match the relationship constraints.
                Integer secondRoleTypeId = partyRoleRepository.getPartyRoleType(partyRoleOwner.getInitialAppUserId());

                // The query returns relationship ids with a direction flag, 0 when the edited role
                // is the client and 1 when it is the supplier, skipping any relationship another
                // auto-assigned owner row still covers; PartyRelationship.find takes both values.
                DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_RELATIONSHIPS_TO_DELETE);

                query.addSingleParameter("@FirstRoleTypeId", DbType.Integer, partyRoleOwnerType.getPartyRoleTypeId());
                query.addSingleParameter("@SecondRoleTypeId", DbType.Integer, secondRoleTypeId);
                query.addSingleParameter("@FirstRoleId", DbType.Integer, partyRoleOwner.getPartyRoleId());
                query.addSingleParameter("@SecondRoleId", DbType.Integer, partyRoleOwner.getInitialAppUserId());
                query.addSingleParameter("@PartyRelationshipTypeId", DbType.Integer, partyRoleOwnerType.getPartyRoleTypeRelationshipId());
                query.addSingleParameter("@PartyRoleOwnerId", DbType.Integer, partyRoleOwner.getPartyRoleOwnerId());

                IDataReader reader = _connector.executeReader(query);

                try {
                    while (reader.nextResult()) {
                        int relationshipId = reader.getInt32(0);
                        int directionType = reader.getInt32(1);

                        PartyRelationship partyRelationship = PartyRelationship.find(relationshipId, directionType);

                        if (partyRelationship != null) {
                            // Each found relationship is marked Deleted and persisted on its own;
                            // one that find cannot load is skipped.
                            partyRelationship.setState(EntityState.Deleted);
                            partyRelationship.persist();
                        }
                    }
                } finally {
                    reader.close();
                }

                _connector.commitTransaction();
            }
        } catch (Exception ex) {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Prefers the type already held by the owner and falls back to a lookup by
     * PartyRoleOwnerTypeId; null when neither is available, which makes the relationship methods
     * return early.
     */
    @Nullable
    private PartyRoleOwnerType getPartyRoleOwnerType(@NonNull PartyRoleOwner item) throws Exception {
        PartyRoleOwnerType partyRoleOwnerType = item.getPartyRoleOwnerType();

        if ((partyRoleOwnerType == null) && (item.getPartyRoleOwnerTypeId() != null)) {
            partyRoleOwnerType = PartyRoleOwnerType.find(item.getPartyRoleOwnerTypeId());
        }

        return partyRoleOwnerType;
    }

    /**
     * Inserts a new owner and then creates its relationships. A PartyRoleId of 0 is replaced with
     * _partyRoleId from modifyList. The row is written only when canBeSave is true, but
     * createOrUpdateRelationship runs in either case and after the commit, so a failure there does
     * not undo the insert.
     */
    private PartyRoleOwner insertEntity(PartyRoleOwner item) throws Exception
    {
        if (item.getPartyRoleId() == 0) {
            item.setPartyRoleId(_partyRoleId);
        }

        if (item.canBeSave() == true)
        {
            try
            {
                _connector.beginTransaction();

                Integer id = item.getPartyRoleOwnerId();

                // An id of 0 means none is assigned yet, and a fresh one is drawn from the table
                // pool for dbo_PartyRoleOwner; a non-zero id is kept as is.
                if (id == 0) {
                    TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                    TablePool tablePool = tablePoolRepository.getNextUniqueId(TABLE_NAME);
                    id = tablePool.getTableUniqueId();
                }

                DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                query.setQueryTemplate(INSERT_QUERY);

                List<DbParameter> parameterList = createParams(item,id);
                query.setParameterList(parameterList);

                _connector.executeNonQuery(query);

                // The id is stored and the state reset only after the insert succeeded, so a
                // repeated modify sees Unchanged and skips the item.
                item.setPartyRoleOwnerId(id);

                item.setState(EntityState.Unchanged);

                _connector.commitTransaction();
            }
            catch(Exception ex)
            {
                _connector.rollbackTransaction();
                throw ex;
            }
        }

        createOrUpdateRelationship(item);

        return item;
    }

    /**
     * Updates an owner whose canBeSave is true, then refreshes and prunes its relationships before
     * the commit, so a failure in either relationship step is caught here and triggers the
     * rollback. createOrUpdateRelationship runs before deleteUnusedRelationships.
     */
    private PartyRoleOwner updateEntity(PartyRoleOwner item) throws Exception
    {
        if (item.canBeSave() == true)
        {
            try
            {
                _connector.beginTransaction();

                int id = item.getPartyRoleOwnerId();

                DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                query.setQueryTemplate(UPDATE_QUERY);

                List<DbParameter> parameterList = createParams(item,id);
                query.setParameterList(parameterList);

                _connector.executeNonQuery(query);

                item.setPartyRoleOwnerId(id);
                item.setState(EntityState.Unchanged);

                createOrUpdateRelationship(item);
                deleteUnusedRelationships(item);

                _connector.commitTransaction();
            }
            catch(Exception ex)
            {
                _connector.rollbackTransaction();
                throw ex;
            }
        }

        return item;
    }

    /**
     * Removes one row by its key.
     */
    private static final String DELETE_QUERY =
            "delete from " + "dbo_PartyRoleOwner" + " where " +
                    "PartyRoleOwnerId" + " = " + "@PartyRoleOwnerId";

    /**
     * Column and placeholder order match createParams; the key is supplied by the caller, not
     * generated by the database.
     */
    private static final String INSERT_QUERY =
            "insert into " + "dbo_PartyRoleOwner" + " ( " +
                    "AppUserId" + ", " +
                    "ChangeDate" + ", " +
                    "PartyRoleId" + ", " +
                    "PartyRoleOwnerId" + ", " +
                    "PartyRoleOwnerTypeId" +
                    " ) values ( " +
                    "@AppUserId" + ", " +
                    "@ChangeDate" + ", " +
                    "@PartyRoleId" + ", " +
                    "@PartyRoleOwnerId" + ", " +
                    "@PartyRoleOwnerTypeId" +
                    ")";

    /**
     * Base select with no filter; find appends the identity condition through bindParameters, and
     * SELECT_FOR_PARTY_AND_TYPE_QUERY appends role and type.
     */
    private static final String SELECT_QUERY =
            "select " +
                    "AppUserId" + ", " +
                    "ChangeDate" + ", " +
                    "PartyRoleId" + ", " +
                    "PartyRoleOwnerId" + ", " +
                    "PartyRoleOwnerTypeId" +
                    " from " + "dbo_PartyRoleOwner";

    private static final String SELECT_FOR_PARTY_AND_TYPE_QUERY = SELECT_QUERY + " where " +
            "PartyRoleId" + " = " + "@PartyRoleId" + " and " +
            "PartyRoleOwnerTypeId" + " = " + "@PartyRoleOwnerTypeId";

    /**
     * Starting from the owner types of the role type keeps a row for every type, and the role
     * filter sits in the join condition so unassigned types survive with null owner columns.
     */
    private static final String SELECT_LIST_QUERY =
            "select \n" +
                    "\tpro.AppUserId, \n" +
                    "\tpro.ChangeDate, \n" +
                    "\tpro.PartyRoleId, \n" +
                    "\tpro.PartyRoleOwnerId, \n" +
                    "\tprot.PartyRoleOwnerTypeId \n" +
                    "from \n" +
                    "\tdbo_PartyRoleOwnerType prot \n" +
                    "\tleft outer join dbo_PartyRoleOwner pro on pro.PartyRoleOwnerTypeId = prot.PartyRoleOwnerTypeId and pro.PartyRoleId = @PartyRoleId\n" +
                    "where \n" +
                    "\tprot.PartyRoleTypeId = @PartyRoleTypeId\n";

    private static final String SELECT_IS_OWNER_QUERY =
            "select \n" +
                "    count(prl.PartyRoleOwnerId) \n" +
            "from \n" +
                "    dbo_PartyRoleOwner prl \n" +
                "    join dbo_PartyRoleOwnerType prot on prot.PartyRoleOwnerTypeId = prl.PartyRoleOwnerTypeId \n" +
            "where \n" +
                "    prl.PartyRoleId = @ClientPartyRoleId \n" +
                "    and prl.AppUserId = @UserId \n" +
                "    and (prot.PartyRoleOwnerDefinitionId = @PartyRoleOwnerDefinitionId or (@PartyRoleOwnerDefinitionId is null and prot.IsPrimary = 1)) ";

    /**
     * Same count, but the client role is the communication's customer role, matched through the
     * join on dbo_Communication.
     */
    private static final String SELECT_IS_OWNER_FOR_COMMUNICATION_QUERY =
            "select \n" +
                "    count(prl.PartyRoleOwnerId) \n" +
            "from \n" +
                "    dbo_PartyRoleOwner prl \n" +
                "    join dbo_PartyRoleOwnerType prot on prot.PartyRoleOwnerTypeId = prl.PartyRoleOwnerTypeId \n" +
                "    join dbo_Communication com on com.CustomerPartyRoleId = prl.PartyRoleId and com.CommunicationId = @CommunicationId \n" +
            "where \n" +
                "    prl.AppUserId = @UserId \n" +
                "    and (prot.PartyRoleOwnerDefinitionId = @PartyRoleOwnerDefinitionId or (@PartyRoleOwnerDefinitionId is null and prot.IsPrimary = 1)) ";

    /**
     * Rewrites every column but the key, which selects the row.
     */
    private static final String UPDATE_QUERY =
            "update " + "dbo_PartyRoleOwner" + " set " +
                    "AppUserId" + " = " + "@AppUserId" + ", " +
                    "ChangeDate" + " = " + "@ChangeDate" + ", " +
                    "PartyRoleId" + " = " + "@PartyRoleId" + ", " +
                    "PartyRoleOwnerTypeId" + " = " + "@PartyRoleOwnerTypeId" +
                    " where " +
                    "PartyRoleOwnerId" + " = " + "@PartyRoleOwnerId";


    // region - finding relationships to delete when "Payer" relationship is removed

    // Selects the relationships of the given type between the client role and the former payer, in both
    // directions, that no other auto-updated PartyRoleOwner record (than the one being removed) still relies on.
    private static final String SELECT_RELATIONSHIPS_TO_DELETE =
            "select prs.PartyRelationshipId, 0 as DirectionType \n" +
            "\tfrom dbo_PartyRelationshipConstraint prsc \n" +
            "     inner join dbo_PartyRelationshipType prst  on prst.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId \n" +
            "     inner join dbo_PartyRelationship prs on prs.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId \n" +
            "\twhere prsc.ClientRoleTypeId = @FirstRoleTypeId and prsc.SupplierRoleTypeId = @SecondRoleTypeId and prst.PartyRelationshipTypeId = @PartyRelationshipTypeId \n" +
            "    and prs.ClientRoleId = @FirstRoleId and prs.SupplierRoleId = @SecondRoleId \n" +
            "    and not exists(select 1 from dbo_PartyRoleOwner pro2 \n" +
            "           join dbo_PartyRoleOwnerType prot2 on prot2.PartyRoleOwnerTypeId = pro2.PartyRoleOwnerTypeId \n" +
            "                and prot2.PartyRoleTypeRelationshipId = prst.PartyRelationshipTypeId \n" +
            "                and prot2.PartyRoleTypeId = prsc.ClientRoleTypeId \n" +
            "                and prot2.AutoUpdateAssignment = 1 \n" +
            "           where pro2.PartyRoleOwnerId <> @PartyRoleOwnerId and pro2.PartyRoleId = prs.ClientRoleId and pro2.AppUserId = prs.SupplierRoleId \n" +
            "    )\n" +
            "\tunion \n" +
            "   select prs.PartyRelationshipId, 1 as DirectionType \n" +
            "\tfrom dbo_PartyRelationshipConstraint prsc \n" +
            "     inner join dbo_PartyRelationshipType prst  on prst.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId  \n" +
            "     inner join dbo_PartyRelationship prs on prs.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId \n" +
            "\twhere prsc.SupplierRoleTypeId = @FirstRoleTypeId and prsc.ClientRoleTypeId = @SecondRoleTypeId and prst.PartyRelationshipTypeId = @PartyRelationshipTypeId and prsc.SupplierRoleTypeId != prsc.ClientRoleTypeId\n" +
            "    and prs.SupplierRoleId = @FirstRoleId and prs.ClientRoleId = @SecondRoleId \n" +
            "    and not exists(select 1 from dbo_PartyRoleOwner pro2 \n" +
            "           join dbo_PartyRoleOwnerType prot2 on prot2.PartyRoleOwnerTypeId = pro2.PartyRoleOwnerTypeId \n" +
            "                and prot2.PartyRoleTypeRelationshipId = prst.PartyRelationshipTypeId \n" +
            "                and prot2.PartyRoleTypeId = prsc.SupplierRoleTypeId \n" +
            "                and prot2.AutoUpdateAssignment = 1 \n" +
            "           where pro2.PartyRoleOwnerId <> @PartyRoleOwnerId and pro2.PartyRoleId = prs.SupplierRoleId and pro2.AppUserId = prs.ClientRoleId \n" +
            "    )";
    // endregion

    // region - finding set of 'PartyRoleId' owned by the given user
    private static final String
            SELECT_USER_OWNS_THIS_PARTY_ROLE =
            "" +
                    "SELECT DISTINCT pro.PartyRoleId FROM \n" +
                    "dbo_PartyRoleOwner pro JOIN dbo_PartyRoleOwnerType prot ON pro.PartyRoleOwnerTypeId = prot.PartyRoleOwnerTypeId WHERE \n" +
                    "(PartyRoleOwnerDefinitionId = @PartyRoleOwnerDefinitionId OR (@PartyRoleOwnerDefinitionId IS NULL AND prot.IsPrimary = 1)) AND pro.AppUserId = @AppUserId AND (pro.PartyRoleId IN (@ClientsRoleId) OR '@ClientsRoleId'='-1')";
    // endregion

    private static final String TABLE_NAME = "dbo_PartyRoleOwner";
}
