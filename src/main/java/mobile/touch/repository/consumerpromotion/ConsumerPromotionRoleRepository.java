/*
 * Stores and reads consumer promotion roles, each a row in dbo_ConsumerPromotionRole linking a
 * party role to an entity element under a role definition. Reads run SELECT_QUERY, plus an
 * appended where clause when needed, and turn each row into a ConsumerPromotionRole through
 * createIndexTable and createEntity, marked Unchanged. Writes go through modify, which picks
 * insert, update or delete by entity state and then saves attributes through the base class. The
 * two template-copy methods check each template party role with canAddConsumerPromotionRole
 * against the rows PartyContractRoleRepository returns; the multiple-role copy inserts new rows at
 * once, while the single-role copy only changes objects in memory.
 */
package mobile.touch.repository.consumerpromotion;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.repository.RequestContext;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;

import neon.core.entity.TablePool;
import neon.core.repository.Repository;
import neon.core.repository.TablePoolRepository;

/**
 * The members used here but not declared here (_connector, bindParameters, createParameter and
 * modifyAllAttributes) come from AttributeSupportBaseRepository.
 */
public class ConsumerPromotionRoleRepository
        extends AttributeSupportBaseRepository
{
    /**
     * Used by all four write and read statements, and also as the key when TablePoolRepository
     * hands out the next unique id for a new role.
     */
    private static final String TABLE_NAME = "dbo_ConsumerPromotionRole";
    /**
     * Key under which the role definition id is put into the EntityData sent to
     * PartyContractRoleRepository.
     */
    private static final String CONSUMER_PROMOTION_ROLE_DEFINITION_ID_MAPPING = "ConsumerPromotionRoleDefinitionId";
    /**
     * Column name looked up in the PartyContractRoleRepository result; if the result has no such
     * column, no template role can be added.
     */
    private static final String PARTY_ROLE_ID_MAPPING = "PartyRoleId";
    /**
     * Key under which the promotion's definition id is put into the same EntityData.
     */
    private static final String CONSUMER_PROMOTION_DEFINITION_ID_MAPPING = "ConsumerPromotionDefinitionId";

    /**
     * The id goes in as a parameter, not from the database, so the caller must allocate it first.
     * The parameter names must match the ones createParams builds.
     */
    private static final String INSERT_QUERY =
            "insert into " + ConsumerPromotionRoleRepository.TABLE_NAME + " ( \n" +
                    "ConsumerPromotionRoleDefinitionId, \n" +
                    "ConsumerPromotionRoleId, \n" +
                    "EntityElementId, \n" +
                    "EntityId, \n" +
                    "PartyRoleId \n" +
                    ") values ( \n@ConsumerPromotionRoleDefinitionId, \n@ConsumerPromotionRoleId, \n" +
                    "@EntityElementId, \n" +
                    "@EntityId, \n" +
                    "@PartyRoleId)";

    /**
     * Rewrites every column except the key and picks the row by ConsumerPromotionRoleId. It uses
     * the same createParams list as the insert.
     */
    private static final String UPDATE_QUERY =
            "update \n" + ConsumerPromotionRoleRepository.TABLE_NAME + " \nset \n" +
                    "ConsumerPromotionRoleDefinitionId = @ConsumerPromotionRoleDefinitionId, \n" +
                    "EntityElementId = @EntityElementId, \n" +
                    "EntityId = @EntityId, \n" +
                    "PartyRoleId = @PartyRoleId \n" +
                    "where \nConsumerPromotionRoleId = @ConsumerPromotionRoleId";

    /**
     * Deletes by key only; dependent attribute rows are handled separately through
     * modifyAllAttributes.
     */
    private static final String DELETE_QUERY =
            "delete from " + ConsumerPromotionRoleRepository.TABLE_NAME + " \n" +
                    "where \n" +
                    "ConsumerPromotionRoleId = @ConsumerPromotionRoleId \n";

    /**
     * Has no where clause, so callers append one that starts with "where" and may use the cpr and
     * cprd aliases. The inner joins drop any role whose definition or role type row is missing.
     * The column aliases are the names createIndexTable looks up.
     */
    private static final String SELECT_QUERY =
            "select \n" +
                    "cpr.ConsumerPromotionRoleDefinitionId as ConsumerPromotionRoleDefinitionId, \n" +
                    "cpr.ConsumerPromotionRoleId as ConsumerPromotionRoleId, \n" +
                    "cpr.EntityElementId as EntityElementId, \n" +
                    "cpr.EntityId as EntityId, \n" +
                    "cpr.PartyRoleId as PartyRoleId, \n" +
                    "cprd.ConsumerPromotionRoleTypeId as ConsumerPromotionRoleTypeId, \n" +
                    "cprt.Name as ConsumerPromotionRoleTypeName \n" +
                    "from \n" +
                    ConsumerPromotionRoleRepository.TABLE_NAME + " cpr \n" +
                    "join dbo_ConsumerPromotionRoleDefinition cprd on cprd.ConsumerPromotionRoleDefinitionId = cpr.ConsumerPromotionRoleDefinitionId \n" +
                    "join dbo_ConsumerPromotionRoleType cprt on cprt.ConsumerPromotionRoleTypeId = cprd.ConsumerPromotionRoleTypeId \n";

    /**
     * Reaches the role type through the definition join, because the role row itself stores only
     * the definition id.
     */
    private static final String SELECT_CONSUMER_PROMOTION_ROLE_ID_QUERY =
            "select \n" +
            "  cpr.ConsumerPromotionRoleId \n" +
            "from \n" +
            "  " + TABLE_NAME + " cpr \n" +
            "  join dbo_ConsumerPromotionRoleDefinition cprd on cprd.ConsumerPromotionRoleDefinitionId = cpr.ConsumerPromotionRoleDefinitionId \n" +
            "where \n" +
            "  cpr.EntityId = @EntityId \n" +
            "  and cpr.EntityElementId = @EntityElementId \n" +
            "  and cprd.ConsumerPromotionRoleTypeId = @ConsumerPromotionRoleTypeId \n" +
            "  and cpr.PartyRoleId = @PartyRoleId";

    /**
     * Starts from role types that have definitions. The left joins keep a definition even when
     * this entity element has no role for it, giving a null PartyRoleName. The entity and element
     * filters sit in the ON clause rather than WHERE, so those unmatched definitions still produce
     * a row. DISTINCT removes repeated name pairs, and the column aliased
     * ConsumerPromotionTypeName holds the role type name.
     */
    private static final String SELECT_PARTY_ROLE_NAMES_FOR_SINGLE_MULTIPLICITY_QUERY =
            "SELECT \n" +
            " distinct   pr.Name AS PartyRoleName, \n" +
            "  cprt.Name AS ConsumerPromotionTypeName \n" +
            "FROM \n" +
            "  dbo_ConsumerPromotionRoleType cprt \n" +
            "  JOIN dbo_ConsumerPromotionRoleDefinition cprd ON cprd.ConsumerPromotionRoleTypeId = cprt.ConsumerPromotionRoleTypeId \n" +
            "  LEFT JOIN dbo_ConsumerPromotionRole cpr ON cpr.ConsumerPromotionRoleDefinitionId = cprd.ConsumerPromotionRoleDefinitionId \n " +
            "\t\tand cpr.EntityId = @EntityId \n " +
            "\t\tand cpr.EntityElementId = @EntityElementId \n" +
            "  LEFT JOIN dbo_PartyRole pr ON pr.PartyRoleId = cpr.PartyRoleId \n" +
            "WHERE \n" +
            "  cprd.ConsumerPromotionRoleMultiplicityId = 1 \n" +
            "  AND cprd.ConsumerPromotionTypeId = @ConsumerPromotionTypeId\n" +
            "  AND cprd.ConsumerPromotionDocumentLinkTypeId = @ConsumerPromotionDocumentLinkTypeId";

    public ConsumerPromotionRoleRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    /**
     * For each definition in the promotion's multiple-role map that also has a non-empty template
     * list, copies every template role whose party role id is non-null and allowed. Each copy is
     * inserted at once and appended to the promotion's own list. Definitions found only in the
     * template are ignored, and the map lookup relies on the definition's equals and hashCode. For
     * example, template roles with party ids 5, null and 7, with only 5 allowed, add exactly one
     * new role.
     */
    public void copyMultipleConsumerPromotionRolesFromTemplate(ConsumerPromotion consumerPromotion)
            throws Exception
    {
        try
        {
            // The whole copy runs in one transaction. insertEntity, called inside it, opens and
            // commits its own transaction while this one is open.
            _connector.beginTransaction();

            ConsumerPromotion templateConsumerPromotion = consumerPromotion.getTemplateConsumerPromotion();

            Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> multipleRoles = consumerPromotion.getMultipleConsumerPromotionRoles();

            if(multipleRoles != null && !multipleRoles.isEmpty())
            {
                // The template is dereferenced only when the promotion itself has multiple roles.
                Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> templateMultipleRoles = templateConsumerPromotion.getMultipleConsumerPromotionRoles();

                if(templateMultipleRoles != null && !templateMultipleRoles.isEmpty())
                {
                    Set<Map.Entry<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>>> multipleRolesEntrySet = multipleRoles.entrySet();

                    for(Map.Entry<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> entry : multipleRolesEntrySet)
                    {
                        ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = entry.getKey();
                        List<ConsumerPromotionRole> templateConsumerPromotionRoleList = templateMultipleRoles.get(consumerPromotionRoleDefinition);

                        if (templateConsumerPromotionRoleList != null && !templateConsumerPromotionRoleList.isEmpty())
                        {
                            for (ConsumerPromotionRole templateConsumerPromotionRole : templateConsumerPromotionRoleList)
                            {
                                Integer templatePartyRoleId = templateConsumerPromotionRole.getPartyRoleId();
                                if (templatePartyRoleId != null)
                                {
                                    // Costs one PartyContractRoleRepository query for each
                                    // template role checked.
                                    boolean canAdd = canAddConsumerPromotionRole(consumerPromotion, consumerPromotionRoleDefinition, templatePartyRoleId);
                                    if (canAdd == true)
                                    {
                                        // The list is changed in place, so the promotion sees the
                                        // new role without the map being replaced; the map's
                                        // structure is untouched during the iteration.
                                        List<ConsumerPromotionRole> multipleRolesList = entry.getValue();
                                        // This call already writes the row and its attributes, so
                                        // the role is saved before the transaction commits.
                                        ConsumerPromotionRole consumerPromotionRole = createConsumerPromotionRoleFromTemplate(consumerPromotion, consumerPromotionRoleDefinition, templateConsumerPromotionRole);
                                        multipleRolesList.add(consumerPromotionRole);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Any failure, including one inside an insert, rolls back and then rethrows the
            // original exception to the caller.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Copies single-role party assignments from the template by setting the party role id on the
     * promotion's existing role objects. It has no transaction and writes nothing, so saving is
     * left to whoever persists these roles. Nothing happens when the promotion has no client party
     * role id, although that id is not used otherwise.
     */
    public void copySingleConsumerPromotionRolesFromTemplate(ConsumerPromotion consumerPromotion)
            throws Exception
    {
        final Integer clientPartyRoleId = consumerPromotion.getClientPartyRoleId();

        if (clientPartyRoleId != null)
        {
            ConsumerPromotion templateConsumerPromotion = consumerPromotion.getTemplateConsumerPromotion();

            Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> singleRoles = consumerPromotion.getSingleConsumerPromotionRoles();

            if (singleRoles != null && !singleRoles.isEmpty())
            {
                Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> templateSingleRoles = templateConsumerPromotion.getSingleConsumerPromotionRoles();

                if (templateSingleRoles != null && !templateSingleRoles.isEmpty())
                {
                    Set<Map.Entry<ConsumerPromotionRoleDefinition, ConsumerPromotionRole>> singleRoleEntrySet = singleRoles.entrySet();

                    for(Map.Entry<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> entry : singleRoleEntrySet)
                    {
                        ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = entry.getKey();
                        // A definition with no template role is left unchanged, keeping whatever
                        // party role id it already has.
                        ConsumerPromotionRole templateConsumerPromotionRole = templateSingleRoles.get(consumerPromotionRoleDefinition);

                        if (templateConsumerPromotionRole != null)
                        {
                            Integer templatePartyRoleId = templateConsumerPromotionRole.getPartyRoleId();
                            if (templatePartyRoleId != null)
                            {
                                boolean canAdd = canAddConsumerPromotionRole(consumerPromotion, consumerPromotionRoleDefinition, templatePartyRoleId);
                                if (canAdd == true)
                                {
                                    // The entry value is dereferenced, so each definition in the
                                    // promotion's single-role map needs a role object.
                                    ConsumerPromotionRole consumerPromotionRole = entry.getValue();
                                    consumerPromotionRole.setPartyRoleId(templatePartyRoleId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * bindParameters rewrites SELECT_QUERY for the given identity and fills parameterList. Only
     * the first row is read, and the result is null when nothing matches. The returned role is
     * marked Unchanged and has no attributes loaded here.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        ConsumerPromotionRole consumerPromotionRole = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        try
        {
            if (reader.nextResult() == true)
            {
                int[] indexTable = createIndexTable(reader);
                consumerPromotionRole = createEntity(reader, indexTable);
                // Marked Unchanged so that a later modify call does not write the row back.
                consumerPromotionRole.setState(EntityState.Unchanged);
            }
        }
        finally
        {
            // Closed in finally so the reader is released even if createEntity throws.
            reader.close();
        }

        return consumerPromotionRole;
    }

    /**
     * Returns the single value executeScalar yields, cast to Integer, for the role matching all
     * four keys.
     */
    public Integer getConsumerPromotionRoleId(
            Integer entityId,
            Integer entityElementId,
            Integer consumerPromotionRoleTypeId,
            Integer partyRoleId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SELECT_CONSUMER_PROMOTION_ROLE_ID_QUERY);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);
        query.addSingleParameter("@ConsumerPromotionRoleTypeId", DbType.Integer, consumerPromotionRoleTypeId);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);

        return (Integer)_connector.executeScalar(query);
    }

    /**
     * All three filters are equality tests appended after SELECT_QUERY. The results are tagged
     * with entity purpose id 1, while getRolesForConsumerPromotionDefinition tags its results with
     * 2.
     */
    public List<ConsumerPromotionRole> getConsumerPromotionRoles(
            @Nullable Integer entityId,
            @Nullable Integer entityElementId,
            @Nullable Integer consumerPromotionRoleDefinitionId)
            throws Exception
    {
        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        final StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append(SELECT_QUERY);
        queryBuilder.append("where cpr.EntityId = @EntityId ");
        queryBuilder.append("and cpr.EntityElementId = @EntityElementId ");
        queryBuilder.append("and cpr.ConsumerPromotionRoleDefinitionId = @ConsumerPromotionRoleDefinitionId ");

        query.setQueryTemplate(queryBuilder.toString());

        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);
        query.addSingleParameter("@ConsumerPromotionRoleDefinitionId", DbType.Integer, consumerPromotionRoleDefinitionId);

        return getConsumerPromotionRolesInternal(query, 1);
    }

    /**
     * Builds a map from role type name to party role name for single-multiplicity definitions of
     * the given promotion type. A definition with no role for this element still appears, with a
     * null party role name. If two rows share a type name, the later put replaces the earlier, in
     * reader order.
     */
    public Map<String, String> getPartyRoleNamesForSingleMultiplicity(
            Integer entityId,
            Integer entityElementId,
            Integer consumerPromotionTypeId)
            throws LibraryException
    {
        Map<String, String> singleRolesCache = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The link type id is 1 when entityId equals the ConsumerPromotion entity type value and 2
        // otherwise. For example, that entity type's value gives 1 and any other id gives 2.
        final Integer consumerPromotionDocumentLinkTypeId = entityId == EntityType.ConsumerPromotion.getValue() ? 1 : 2;

        query.setQueryTemplate(SELECT_PARTY_ROLE_NAMES_FOR_SINGLE_MULTIPLICITY_QUERY);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);
        query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        query.addSingleParameter("@ConsumerPromotionDocumentLinkTypeId", DbType.Integer, consumerPromotionDocumentLinkTypeId);

        IDataReader reader = _connector.executeReader(query);
        // The ordinals are read once, before the loop, and reused for every row.
        final int partyRoleNameOrdinal = reader.getOrdinal("PartyRoleName");
        final int consumerPromotionTypeNameOrdinal = reader.getOrdinal("ConsumerPromotionTypeName");

        while(reader.nextResult())
        {
            final String partyRoleName = reader.getNString(partyRoleNameOrdinal);
            final String consumerPromotionTypeName = reader.getNString(consumerPromotionTypeNameOrdinal);
            // Rows with a null or empty type name are skipped, so the map never has such a key.
            if (consumerPromotionTypeName != null && !consumerPromotionTypeName.isEmpty())
            {
                singleRolesCache.put(consumerPromotionTypeName, partyRoleName);
            }
        }

        reader.close();

        return singleRolesCache;
    }

    /**
     * Filters on the fixed EntityId 220 with the definition id as the element id, sorts by role
     * type id and tags every role with purpose id 2. It never returns null; the list is empty when
     * no rows match.
     */
    @NonNull
    public List<ConsumerPromotionRole> getRolesForConsumerPromotionDefinition(
            int consumerPromotionDefinitionId,
            int consumerPromotionRoleMultiplicityId)
            throws Exception
    {
        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        final StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append(SELECT_QUERY);
        queryBuilder.append("where \n");
        queryBuilder.append("cpr.EntityId = 220 \n");
        queryBuilder.append("and cpr.EntityElementId = @ConsumerPromotionDefinitionId \n");
        queryBuilder.append("and cprd.ConsumerPromotionRoleMultiplicityId = @ConsumerPromotionRoleMultiplicityId \n");
        queryBuilder.append("order by cprd.ConsumerPromotionRoleTypeId ");

        query.setQueryTemplate(queryBuilder.toString());

        query.addSingleParameter("@ConsumerPromotionDefinitionId", DbType.Integer, consumerPromotionDefinitionId);
        query.addSingleParameter("@ConsumerPromotionRoleMultiplicityId", DbType.Integer, consumerPromotionRoleMultiplicityId);

        return getConsumerPromotionRolesInternal(query, 2);
    }

    /**
     * Writes a role according to its state and then saves its attributes with that same state. The
     * returned item is null for Deleted, because deleteEntity returns null.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        ConsumerPromotionRole consumerPromotionRole = (ConsumerPromotionRole)item;

        Integer id = consumerPromotionRole.getConsumerPromotionRoleId();

        // An id is drawn from the table pool whenever the role has none or 0, whatever its state,
        // but only the New branch passes this id on. updateEntity and deleteEntity read the id
        // from the item.
        if (id == null || id == 0)
        {
            // A fresh TablePoolRepository with a null identity is built each time an id is needed.
            final TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

            TablePool pool = tablePoolRepository.getNextUniqueId(ConsumerPromotionRoleRepository.TABLE_NAME);

            id = pool.getTableUniqueId();
        }

        EntityState entityState = item.getState();

        switch (entityState)
        {
            case Unchanged:
                break;
            case New:
                item = insertEntity(consumerPromotionRole, id);
                break;
            case Changed:
                item = updateEntity(consumerPromotionRole);
                break;
            case Deleted:
                item = deleteEntity(consumerPromotionRole);
                break;
            default:
                // Reached only for a state outside the four listed. The message is translated
                // through Dictionary using the given key and default text.
                throw new LibraryException(Dictionary.getInstance().translate(
                        "73F1415A-E6C4-49D2-965C-9C6319504ACF", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        // Uses consumerPromotionRole rather than item, so it still has the role after a delete has
        // set item to null. An Unchanged role also passes through here.
        modifyAllAttributes(consumerPromotionRole, entityState);

        return item;
    }

    /**
     * Sends PartyContractRoleRepository the promotion's definition id and the role definition id
     * under the mapping keys, together with both entity elements. It then scans the returned rows
     * for one whose PartyRoleId equals the template's. For example, rows with 3, 5 and 9 and a
     * template value of 5 stop at the second row and return true. A missing PartyRoleId column, or
     * no match, gives false.
     */
    private boolean canAddConsumerPromotionRole(ConsumerPromotion consumerPromotion,
                                                ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition,
                                                Integer templatePartyRoleId)
            throws Exception
    {
        boolean found = false;
        final PartyContractRoleRepository partyContractRoleRepository = getPartyContractRoleRepository();
        final RequestContext requestContext = new RequestContext(0, null);
        final ClientRequestInfo clientRequestInfo = new ClientRequestInfo(Repository.PartyContractRoleRepository.getValue(), requestContext);

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.ConsumerPromotion.getEntity(), ConsumerPromotionRoleRepository.CONSUMER_PROMOTION_DEFINITION_ID_MAPPING, consumerPromotion.getConsumerPromotionDefinitionId());
        entityData.setValue(EntityType.ConsumerPromotionRoleDefinition.getEntity(), ConsumerPromotionRoleRepository.CONSUMER_PROMOTION_ROLE_DEFINITION_ID_MAPPING, consumerPromotionRoleDefinition.getConsumerPromotionRoleDefinitionId());
        entityData.addEntityElement(EntityType.ConsumerPromotion.getEntity(), consumerPromotion);
        entityData.addEntityElement(EntityType.ConsumerPromotionRoleDefinition.getEntity(), consumerPromotionRoleDefinition);

        IData data = partyContractRoleRepository.getData(clientRequestInfo, entityData);

        DataTable dataTable = data.getData();

        DataRowCollection dataRowCollection = dataTable.getRows();

        int partyRoleColumnIndex = dataRowCollection.getColumnIndex(ConsumerPromotionRoleRepository.PARTY_ROLE_ID_MAPPING);

        if (partyRoleColumnIndex > -1)
        {
            Iterator<DataRow> rowsIterator = dataRowCollection.iterator();

            // The loop stops at the first match. The equals call on templatePartyRoleId, which the
            // callers have already checked is non-null, gives false for a null row value.
            while (found == false && rowsIterator.hasNext() == true)
            {
                DataRow row = rowsIterator.next();
                Integer dataPartyRoleId = row.getValueAsInt(partyRoleColumnIndex);

                found = templatePartyRoleId.equals(dataPartyRoleId);
            }
        }

        return found;
    }

    /**
     * The new role always points to the ConsumerPromotion entity type and the promotion's own id.
     * Only the template's party role id and attributes carry over; its entity, element and
     * definition do not. It is written straight away, and its attributes are then saved with state
     * New.
     */
    private ConsumerPromotionRole createConsumerPromotionRoleFromTemplate(ConsumerPromotion consumerPromotion,
                                                                          ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition,
                                                                          ConsumerPromotionRole template)
            throws Exception
    {
        ConsumerPromotionRole consumerPromotionRole = new ConsumerPromotionRole();

        final TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

        final TablePool pool = tablePoolRepository.getNextUniqueId(ConsumerPromotionRoleRepository.TABLE_NAME);

        // A new pool id is taken for every copy, so copies never reuse the template's row key.
        final Integer consumerPromotionRoleId = pool.getTableUniqueId();

        consumerPromotionRole.setConsumerPromotionRoleId(consumerPromotionRoleId);
        consumerPromotionRole.setEntityId(EntityType.ConsumerPromotion.getValue());
        consumerPromotionRole.setEntityElementId(consumerPromotion.getConsumerPromotionId());
        consumerPromotionRole.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinition.getConsumerPromotionRoleDefinitionId());
        consumerPromotionRole.setPartyRoleId(template.getPartyRoleId());
        consumerPromotionRole.setState(EntityState.New);

        consumerPromotionRole.copyAttributes(template);
        // Set after copyAttributes, so the copied attributes are what modifyAllAttributes saves.
        consumerPromotionRole.setDidLoadedAttributes(true);
        consumerPromotionRole.setDidLoadedBinaryAttributes(true);

        insertEntity(consumerPromotionRole, consumerPromotionRoleId);
        // State New is passed explicitly because insertEntity has just marked the role Unchanged.
        modifyAllAttributes(consumerPromotionRole, EntityState.New);

        return consumerPromotionRole;
    }

    /**
     * Reads the seven columns in the slot order fixed by createIndexTable. Each slot must line up
     * with the same slot there, or values land in the wrong setters.
     */
    private ConsumerPromotionRole createEntity(IDataReader reader, int[] indexTable)
            throws Exception
    {
        int consumerPromotionRoleDefinitionId = reader.getInt32(indexTable[0]);
        int consumerPromotionRoleId = reader.getInt32(indexTable[1]);
        int entityElementId = reader.getInt32(indexTable[2]);
        int entityId = reader.getInt32(indexTable[3]);
        int partyRoleId = reader.getInt32(indexTable[4]);
        int consumerPromotionRoleTypeId = reader.getInt32(indexTable[5]);
        String consumerPromotionRoleTypeName = reader.getString(indexTable[6]);

        ConsumerPromotionRole result = new ConsumerPromotionRole();

        result.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinitionId);
        result.setConsumerPromotionRoleId(consumerPromotionRoleId);
        result.setEntityElementId(entityElementId);
        result.setEntityId(entityId);
        result.setPartyRoleId(partyRoleId);
        result.setConsumerPromotionRoleTypeId(consumerPromotionRoleTypeId);
        result.setConsumerPromotionRoleTypeName(consumerPromotionRoleTypeName);

        return result;
    }

    /**
     * The ordinals are looked up by alias, so the column order in SELECT_QUERY can change as long
     * as the aliases stay. The order of this array is the contract with createEntity.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = {
                reader.getOrdinal("ConsumerPromotionRoleDefinitionId"),
                reader.getOrdinal("ConsumerPromotionRoleId"),
                reader.getOrdinal("EntityElementId"),
                reader.getOrdinal("EntityId"),
                reader.getOrdinal("PartyRoleId"),
                reader.getOrdinal("ConsumerPromotionRoleTypeId"),
                reader.getOrdinal("ConsumerPromotionRoleTypeName")};
        return result;
    }

    /**
     * Builds the five parameters shared by INSERT_QUERY and UPDATE_QUERY. The id is passed in
     * separately so an insert can use a newly allocated id that the item does not carry yet.
     */
    private List<DbParameter> createParams(ConsumerPromotionRole item, Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionRoleDefinitionIdParam = createParameter("@ConsumerPromotionRoleDefinitionId", DbType.Integer, item.getConsumerPromotionRoleDefinitionId());
        parameterList.add(consumerPromotionRoleDefinitionIdParam);

        DbParameterSingleValue identifierParam = createParameter("@ConsumerPromotionRoleId", DbType.Integer, id);
        parameterList.add(identifierParam);

        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParam);

        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityIdParam);

        DbParameterSingleValue partyRoleIdParam = createParameter("@PartyRoleId", DbType.Integer, item.getPartyRoleId());
        parameterList.add(partyRoleIdParam);

        return parameterList;
    }

    /**
     * Unlike insert and update, this opens no transaction of its own. It returns null, so modify
     * returns null for deleted roles.
     */
    private ConsumerPromotionRole deleteEntity(ConsumerPromotionRole item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionRoleId", DbType.Integer, item.getConsumerPromotionRoleId());
        parameterList.add(identifier);

        query.setQueryTemplate(DELETE_QUERY);
        query.setParameterList(parameterList);
        _connector.executeNonQuery(query);
        return null;
    }

    /**
     * Reads every row of the query into roles, each tagged with entityPurposeId and marked
     * Unchanged.
     */
    @NonNull
    private List<ConsumerPromotionRole> getConsumerPromotionRolesInternal(
            @NonNull DbExecuteSingleQuery query,
            int entityPurposeId)
            throws Exception
    {
        final List<ConsumerPromotionRole> result;

        result = new ArrayList<>();

        IDataReader reader = _connector.executeReader(query);

        try
        {
            // The index table is built from the reader's columns before the first row is read and
            // is reused for every row.
            int[] indexTable = createIndexTable(reader);

            while(reader.nextResult() == true)
            {
                ConsumerPromotionRole consumerPromotionRole = createEntity(reader, indexTable);

                consumerPromotionRole.setEntityPurposeId(entityPurposeId);
                consumerPromotionRole.setState(EntityState.Unchanged);

                result.add(consumerPromotionRole);
            }
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    /**
     * Looked up through RepositoryFactory on every call; the cast expects the factory to return a
     * PartyContractRoleRepository for this identity.
     */
    private PartyContractRoleRepository getPartyContractRoleRepository() throws Exception
    {
        return (PartyContractRoleRepository)RepositoryFactory.getInstance().getDataRepository(
                new RepositoryIdentity(Repository.PartyContractRoleRepository.getValue()));
    }

    /**
     * Runs the insert in its own transaction. On success it stores the id on the item and marks it
     * Unchanged. On failure it rolls back and rethrows, leaving the item's id and state as they
     * were.
     */
    private ConsumerPromotionRole insertEntity(ConsumerPromotionRole item, int id)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(INSERT_QUERY);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);
            // Set only after the write succeeds, so the object carries the id only when a row with
            // that id exists.
            item.setConsumerPromotionRoleId(id);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch(Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Writes the item's current field values over the row with its own id, inside a transaction.
     * On success it marks the item Unchanged; on failure it rolls back and rethrows.
     */
    private ConsumerPromotionRole updateEntity(ConsumerPromotionRole item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // The id comes from the item itself, so a changed role must already have its id set.
            int id = item.getConsumerPromotionRoleId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UPDATE_QUERY);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);
            item.setConsumerPromotionRoleId(id);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch(Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }
}
