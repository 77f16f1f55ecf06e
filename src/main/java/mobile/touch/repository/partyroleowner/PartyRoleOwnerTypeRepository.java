/*
 * Loads party role owner types from the database, joining each owner type with its owner
 * definition to obtain the stereotype id. find passes the entity identity and a shared select
 * query to the inherited bindParameters and builds at most one entity. findList appends conditions
 * on party role type and stereotype and builds one entity per row. Both resolve column ordinals
 * once per reader with createIndexTable, map rows with createEntity and mark the entities
 * Unchanged. modify accepts only Unchanged entities and throws for any other state.
 */
package mobile.touch.repository.partyroleowner;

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

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class PartyRoleOwnerTypeRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Size of the ordinal table; it must equal the number of INDEX_ constants, which run from 0 to
     * 14.
     */
    private final static int COLUMNS_COUNT = 15;

    /**
     * Slots in the ordinal table, not result column positions; createIndexTable fills each slot
     * with the reader ordinal found by column name.
     */
    private final static int INDEX_ACTION_DEFINITION_AVAILABILITY_ID = 0;
    private final static int INDEX_AUTO_UPDATE_ASSIGNMENT = 1;
    private final static int INDEX_AUTO_UPDATE_OWNER = 2;
    private final static int INDEX_ENABLED_RULE_SET_ID = 3;
    private final static int INDEX_HISTORY_LOG_MODE = 4;
    private final static int INDEX_PARTY_ROLE_OWNER_TYPE_ID = 5;
    private final static int INDEX_IS_PRIMARY = 6;
    private final static int INDEX_NAME = 7;
    private final static int INDEX_PARTY_ROLE_TYPE_ID = 8;
    private final static int INDEX_REQUIRED_RULE_SET_ID = 9;
    private final static int INDEX_VISIBLE_RULE_SET_ID = 10;
    private final static int INDEX_ALLOW_RELATIONSHIP_DELETE = 11;
    private final static int INDEX_PARTY_ROLE_OWNER_STEREOTYPE_ID = 12;
    private final static int INDEX_PAYER_CLASSIFYING_ATTRIBUTE_ID = 13;
    private final static int INDEX_PARTY_ROLE_TYPE_RELATIONSHIP_ID = 14;
    
    /**
     * Opens the where clause, and the stereotype condition begins with "and", so findList must
     * append it after this one.
     */
    private final static String PARTY_ROLE_TYPE_CONDITION_WITH_WHERE = "where \n\tprot.PartyRoleTypeId = @PartyRoleTypeId ";
    private final static String PARTY_ROLE_OWNER_STEREOTYPE_CONDITION= "\tand prod.PartyRoleOwnerStereotypeId = @PartyRoleOwnerStereotypeId ";
    /**
     * Column aliases must match the names looked up in createIndexTable; the last column has no
     * alias and is found by its own name. The join to the owner definition is what supplies
     * PartyRoleOwnerStereotypeId.
     */
    private static final String SELECT_QUERY =
        "select \n" +
        "prot.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
        "prot.AutoUpdateAssignment as AutoUpdateAssignment, " +
        "prot.AutoUpdateOwner as AutoUpdateOwner, " +
        "prot.EnabledRuleSetId as EnabledRuleSetId, " +
        "prot.HistoryLogMode as HistoryLogMode, " +
        "prot.PartyRoleOwnerTypeId as PartyRoleOwnerTypeId, " +
        "prot.IsPrimary as IsPrimary, " +
        "prot.Name as Name, " +
        "prot.PartyRoleTypeId as PartyRoleTypeId, " +
        "prot.RequiredRuleSetId as RequiredRuleSetId, " +
        "prot.VisibleRuleSetId as VisibleRuleSetId, " +
        "prot.AllowRelationshipDelete as AllowRelationshipDelete, " +
        "prod.PartyRoleOwnerStereotypeId as PartyRoleOwnerStereotypeId, " +
        "prot.PayerClassifyingAttributeId as PayerClassifyingAttributeId, " +
        "prot.PartyRoleTypeRelationshipId \n" +
        "from \n" +
        "dbo_PartyRoleOwnerType prot \n" +
        "join dbo_PartyRoleOwnerDefinition prod on prod.PartyRoleOwnerDefinitionId = prot.PartyRoleOwnerDefinitionId \n";

    /**
     * Created on first use by getStringBuilder and reused by findList, which empties it before
     * building each query.
     */
    private StringBuilder _stringBuilder;
    
    public PartyRoleOwnerTypeRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        PartyRoleOwnerType partyRoleOwnerType = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters returns the query text for the given identity and adds its parameters to
        // parameterList, which is then attached to the query.
        String queryString = this.bindParameters(SELECT_QUERY, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // An entity is built only when the reader reports a result; otherwise the method returns
        // null.
        if (reader.nextResult())
        {
            int[] indexTable = this.createIndexTable(reader);

            partyRoleOwnerType = this.createEntity(reader, indexTable);
            // Marking the entity Unchanged lets it pass through modify, which rejects every other
            // state.
            partyRoleOwnerType.setState(EntityState.Unchanged);
        }

        // The reader is closed whether or not an entity was built.
        reader.close();
        
        return partyRoleOwnerType;
    }
    
    public List<PartyRoleOwnerType> findList(Integer partyRoleOwnerStereotypeId, int partyRoleTypeId) throws Exception
    {
        List<PartyRoleOwnerType> result = new ArrayList<PartyRoleOwnerType>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        StringBuilder stringBuilder = this.getStringBuilder();
        
        stringBuilder.setLength(0);
        stringBuilder.append(SELECT_QUERY);
        stringBuilder.append(PARTY_ROLE_TYPE_CONDITION_WITH_WHERE);
        stringBuilder.append(PARTY_ROLE_OWNER_STEREOTYPE_CONDITION);
        query.setQueryTemplate(stringBuilder.toString());
        // The parameter names match the placeholders in the two appended conditions, so both must
        // change together.
        query.addSingleParameter("@PartyRoleOwnerStereotypeId", DbType.Integer, partyRoleOwnerStereotypeId);
        query.addSingleParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId );
        
        IDataReader reader = _connector.executeReader(query);
        
        // Ordinals are resolved once before the loop and reused for every row.
        int[] idx = this.createIndexTable(reader);
        
        // Each read advances one row and yields one entity, so an empty result gives an empty list
        // rather than null.
        while (reader.read() == true)
        {
            PartyRoleOwnerType partyRoleOwnerType = this.createEntity(reader, idx);
            partyRoleOwnerType.setState(EntityState.Unchanged);
            result.add(partyRoleOwnerType);
        }    
        
        reader.close();
        return result;
    }
    
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // Items in the Unchanged state are returned as they are. Any other state raises a
        // LibraryException whose message comes from Dictionary for the given key and error
        // context.
        switch (item.getState())
        {
            case Unchanged:
                return item;

            default:
                throw new LibraryException(Dictionary.getInstance().translate("D6498DA0-84B6-4173-9A3D-E3E54B2437B7", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }

    /**
     * Reads every column through the ordinal table, so the order of columns in the select does not
     * matter, only their names. Ids read with getNInt32 come back as Integer values that may be
     * null, while getInt32 reads the others. The stereotype id is not stored as a number but
     * converted to a PartyRoleOwnerStereotype.
     */
    private PartyRoleOwnerType createEntity(IDataReader reader, int[] indexTable)
    {
        Integer actionDefinitionAvailabilityId = reader.getInt32(indexTable[INDEX_ACTION_DEFINITION_AVAILABILITY_ID]);
        Boolean autoUpdateAssignment = reader.getBoolean(indexTable[INDEX_AUTO_UPDATE_ASSIGNMENT]);
        Boolean autoUpdateOwner = reader.getBoolean(indexTable[INDEX_AUTO_UPDATE_OWNER]);
        Integer enabledRuleSetId = reader.getNInt32(indexTable[INDEX_ENABLED_RULE_SET_ID]);
        Boolean historyLogMode = reader.getBoolean(indexTable[INDEX_HISTORY_LOG_MODE]);
        Integer id = reader.getInt32(indexTable[INDEX_PARTY_ROLE_OWNER_TYPE_ID]);
        Boolean isPrimary = reader.getBoolean(indexTable[INDEX_IS_PRIMARY]);
        String name = reader.getString(indexTable[INDEX_NAME]);
        Integer partyRoleTypeId = reader.getInt32(indexTable[INDEX_PARTY_ROLE_TYPE_ID]);
        Integer requiredRuleSetId = reader.getNInt32(indexTable[INDEX_REQUIRED_RULE_SET_ID]);
        Integer visibleRuleSetId = reader.getNInt32(indexTable[INDEX_VISIBLE_RULE_SET_ID]);
        Boolean allowRelationshipDelete = reader.getBoolean(indexTable[INDEX_ALLOW_RELATIONSHIP_DELETE]);
        Integer partyRoleOwnerStereotypeId = reader.getInt32(indexTable[INDEX_PARTY_ROLE_OWNER_STEREOTYPE_ID]);
        Integer payerClassifyingAttributeId = reader.getNInt32(indexTable[INDEX_PAYER_CLASSIFYING_ATTRIBUTE_ID]);
        Integer partyRoleTypeRelationshipId = reader.getNInt32(indexTable[INDEX_PARTY_ROLE_TYPE_RELATIONSHIP_ID]);
      
        PartyRoleOwnerType partyRoleOwnerType = new PartyRoleOwnerType();

        partyRoleOwnerType.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
        partyRoleOwnerType.setAutoUpdateAssignment(autoUpdateAssignment);
        partyRoleOwnerType.setAutoUpdateOwner(autoUpdateOwner);
        partyRoleOwnerType.setEnabledRuleSetId(enabledRuleSetId);
        partyRoleOwnerType.setHistoryLogMode(historyLogMode);
        partyRoleOwnerType.setId(id);
        partyRoleOwnerType.setIsPrimary(isPrimary);
        partyRoleOwnerType.setName(name);
        partyRoleOwnerType.setPartyRoleTypeId(partyRoleTypeId);
        partyRoleOwnerType.setRequiredRuleSetId(requiredRuleSetId);
        partyRoleOwnerType.setVisibleRuleSetId(visibleRuleSetId);
        partyRoleOwnerType.setAllowRelationshipDelete(allowRelationshipDelete);
        partyRoleOwnerType.setPayerClassifyingAttributeId(payerClassifyingAttributeId);
        partyRoleOwnerType.setPartyRoleOwnerStereotype(PartyRoleOwnerStereotype.getPartyRoleOwnerStereotype(partyRoleOwnerStereotypeId));
        partyRoleOwnerType.setPartyRoleTypeRelationshipId(partyRoleTypeRelationshipId);
        
        return partyRoleOwnerType;
    }
    
    /**
     * Builds the slot-to-ordinal map for one reader. For example, INDEX_NAME is 7, so result[7]
     * holds whatever ordinal the reader reports for the Name column, and createEntity reads the
     * name from there.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[COLUMNS_COUNT];

        result[INDEX_ACTION_DEFINITION_AVAILABILITY_ID] = reader.getOrdinal("ActionDefinitionAvailabilityId");
        result[INDEX_AUTO_UPDATE_ASSIGNMENT] = reader.getOrdinal("AutoUpdateAssignment");
        result[INDEX_AUTO_UPDATE_OWNER] = reader.getOrdinal("AutoUpdateOwner");
        result[INDEX_ENABLED_RULE_SET_ID] = reader.getOrdinal("EnabledRuleSetId");
        result[INDEX_HISTORY_LOG_MODE] = reader.getOrdinal("HistoryLogMode");
        result[INDEX_PARTY_ROLE_OWNER_TYPE_ID] = reader.getOrdinal("PartyRoleOwnerTypeId");
        result[INDEX_IS_PRIMARY] = reader.getOrdinal("IsPrimary");
        result[INDEX_NAME] = reader.getOrdinal("Name");
        result[INDEX_PARTY_ROLE_TYPE_ID] = reader.getOrdinal("PartyRoleTypeId");
        result[INDEX_REQUIRED_RULE_SET_ID] = reader.getOrdinal("RequiredRuleSetId");
        result[INDEX_VISIBLE_RULE_SET_ID] = reader.getOrdinal("VisibleRuleSetId");
        result[INDEX_ALLOW_RELATIONSHIP_DELETE] = reader.getOrdinal("AllowRelationshipDelete");
        result[INDEX_PARTY_ROLE_OWNER_STEREOTYPE_ID] = reader.getOrdinal("PartyRoleOwnerStereotypeId");
        result[INDEX_PAYER_CLASSIFYING_ATTRIBUTE_ID] = reader.getOrdinal("PayerClassifyingAttributeId");
        result[INDEX_PARTY_ROLE_TYPE_RELATIONSHIP_ID] = reader.getOrdinal("PartyRoleTypeRelationshipId");

        return result;
    }

    /**
     * Lazily creates the shared builder so instances that never call findList do not allocate one.
     */
    private StringBuilder getStringBuilder()
    {
        if (_stringBuilder == null)
        {
            _stringBuilder = new StringBuilder();
        }

        return _stringBuilder;
    }
}
