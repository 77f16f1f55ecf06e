/*
 * Loads party role type definitions from the local SQL database and allows no writes through this
 * repository. find(EntityIdentity) runs the main select, reads its first row and then, for that
 * type's id, runs the follow-up lookups: fact definitions, inventory types, action schema,
 * possible address types and the registered identifier map. It combines them into one
 * PartyRoleType. Possible address types go through the shared PossibleAddressTypesCache, so once a
 * type's list is cached, later loads skip that query. modify passes only unchanged entities and
 * throws for every other state.
 */
package mobile.touch.repository.partyrole;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.domain.entity.partyrole.PossibleAddressTypesCache;
import mobile.touch.repository.party.RegisteredIdentifierRepository;

import neon.core.entity.EntityElementPermissionManager;
import neon.core.repository.GenericBaseDbEntityRepository;

public class PartyRoleTypeRepository extends GenericBaseDbEntityRepository<EntityElement>
{

    /**
     * Main select with no where clause of its own. find hands it, with the alias prt, to the
     * inherited bindParameters, and the template that call returns is what runs. The icon set
     * detail is left joined, so a type without a matching small icon row is still returned, with
     * no SmallIconId value.
     */
    private static final String SELECT_QUERY =
            "select" +
            " \tprt.PartyRoleTypeId as PartyRoleTypeId," +
            " \tprt.Name as Name," +
            " \tprt.Description as Description," +
            " \tprt.RequirementsRuleSetId as RequirementsRuleSetId," +
            " \tprt.PartyRoleStereotypeId as PartyRoleStereotypeId," +
            " \tprt.StatusWorkflowDefinitionId as StatusWorkflowDefinitionId," +
            "    isd.BinaryDataId as SmallIconId," +
            " \tprt.MobileDeduplicationRuleSetId as MobileDeduplicationRuleSetId," +
            "    prt.AddressGeoDefinitionId as AddressGeoDefinitionId" +
            " from" +
            " \tdbo_PartyRoleType prt" +
            " \tleft outer join dbo_IconSetDetail isd on isd.EntityId=34 and isd.EntityElementId=prt.PartyRoleTypeId and isd.Type='SmallIconId' " +
            "";

    /**
     * Returns one row per allowed address type, holding only AddressTypeId, which
     * getPossibleAddressTypes reads by column index 0.
     */
    private static final String SELECT_POSSIBLE_ADDRESS_TYPES =
            "select" +
            " \tAddressTypeId" +
            " from" +
            " \tdbo_PartyRoleTypePossibleAddressType" +
            " where" +
            " \tPartyRoleTypeId = @PartyRoleTypeId";

    private static final String SELECT_FACT_DEFINITIONS =
            "select " +
            " afd.AdditionalFactDefinitionId " +
            " from dbo_AdditionalFactDefinition afd " +
            " inner join dbo_AdditionalFactDefinitionAssignment afda on afda.AdditionalFactDefinitionId = afd.AdditionalFactDefinitionId" +
            " where \tafda.EntityId = @EntityId \tand afda.EntityElementId = @EntityElementId";

    /**
     * Lists the inventory types assigned to one party role type, narrowed further by the fixed
     * EntryEntityId condition in the where clause.
     */
    private static final String SELECT_INVENTORY_TYPES =
            "select invt.InventoryTypeId" +
            " from dbo_InventoryTypePartyRoleAssignment invtpra" +
            " inner join dbo_InventoryType invt on invt.InventoryTypeId = invtpra.InventoryTypeId" +
            " where invtpra.PartyRoleTypeId = @PartyRoleTypeId" +
            " and invt.EntryEntityId = 82 ";

    /**
     * With limit 1, executeScalar sees at most one row, and hasActionSchema only tests whether a
     * value came back, so the selected constant itself is never used.
     */
    private static final String SELECT_HAS_ACTION_SCHEMA =
            "select" +
            " \t1" +
            " from" +
            " \tdbo_ActionSchemaType ast" +
            " where" +
            " \tast.PartyRoleTypeId = @PartyRoleTypeId" +
            " limit 1";
    
    public PartyRoleTypeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }
    
    @Nullable
    public PartyRoleType find(int partyRoleTypeId)
            throws Exception
    {
        // Passes null as the element id, which the two-argument overload ignores anyway.
        return find(partyRoleTypeId, null);
    }
    
    /**
     * Only partyRoleTypeId takes part in the lookup and elementId is unused. The cast holds
     * because find(EntityIdentity) only ever returns a PartyRoleType or null.
     */
    @Override
    @Nullable
    public PartyRoleType find(@NonNull Integer partyRoleTypeId, @Nullable Integer elementId)
            throws Exception
    {   
        EntityIdentity entityIdentity = new EntityIdentity("PartyRoleTypeId", partyRoleTypeId);
        
        return (PartyRoleType) this.find(entityIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        // Stays null when no row matches, and that null is what find returns.
        PartyRoleType partyRoleType = null;
        
        DbExecuteSingleQuery dbSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();
        
        // The base class returns the final query template and fills dbParameterList with the
        // values from entityIdentity. Both are then handed to the query object.
        String queryTemplate = this.bindParameters(
                PartyRoleTypeRepository.SELECT_QUERY,
                entityIdentity,
                dbParameterList,
                "prt");
        
        dbSingleQuery.setQueryTemplate(queryTemplate);
        dbSingleQuery.setParameterList(dbParameterList);
        
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector iDbConnector = dbManager.getDbConnector();
        IDataReader dataReader = iDbConnector.executeReader(dbSingleQuery);
        
        // Only the first row is read, so if the identity matches several types the rest are
        // ignored.
        if(dataReader.nextResult())
        {
            // These names are the column aliases in SELECT_QUERY, so renaming an alias there must
            // be matched here.
            int partyRoleTypeIdOrdinal = dataReader.getOrdinal("PartyRoleTypeId");
            int nameOrdinal = dataReader.getOrdinal("Name");
            int descriptionOrdinal = dataReader.getOrdinal("Description");
            int requirementsRuleSetIdOrdinal = dataReader.getOrdinal("RequirementsRuleSetId");
            int partyRoleStereotypeIdOrdinal = dataReader.getOrdinal("PartyRoleStereotypeId");
            int statusWorkflowDefinitionIdOrdinal = dataReader.getOrdinal("StatusWorkflowDefinitionId");
            int smallIconIdOrdinal = dataReader.getOrdinal("SmallIconId");
            int mobileDeduplicationRuleSetIdOrdinal = dataReader.getOrdinal("MobileDeduplicationRuleSetId");
            int addressGeoDefinitionIdOrdinal = dataReader.getOrdinal("AddressGeoDefinitionId");
            
            // Id, Name and RequirementsRuleSetId are read with the plain getters. The other
            // columns are read with the N-prefixed getters into boxed Integer or String values.
            int id = dataReader.getInt32(partyRoleTypeIdOrdinal);
            String name = dataReader.getString(nameOrdinal);
            String description = dataReader.getNString(descriptionOrdinal);
            int requirementsRuleSetId = dataReader.getInt32(requirementsRuleSetIdOrdinal);
            Integer partyRoleStereotypeId = dataReader.getNInt32(partyRoleStereotypeIdOrdinal);
            Integer statusWorkflowDefinitionId = dataReader.getNInt32(statusWorkflowDefinitionIdOrdinal);
            Integer smallIconId = dataReader.getNInt32(smallIconIdOrdinal);
            Integer mobileDeduplicationRuleSetId = dataReader.getNInt32(mobileDeduplicationRuleSetIdOrdinal);
            Integer addressGeoDefinitionId = dataReader.getNInt32(addressGeoDefinitionIdOrdinal);
            // Each of these helpers runs its own query, and the last one goes through the cache,
            // while this reader is still open. So loading one type costs up to five extra queries.
            Boolean hasAdditionalFacts = this.hasFactDefinitions(id);
            Boolean hasInventoryTypes = this.hasInventoryTypes(id);
            Boolean hasActionSchema = this.hasActionSchema(id);
            List<Integer> possibleAddressTypes = this.getPossibleAddressTypes(id);
            // Passes the PartyRoleType entity value as the entity id and this type's id as the
            // element id.
            final Map<Integer, String> registeredIdentifierTypeUseMap = getRegisteredIdentifierTypeUseMap(EntityType.PartyRoleType.getValue(), id);

            partyRoleType = new PartyRoleType(
                    id,
                    name,
                    description,
                    requirementsRuleSetId,
                    partyRoleStereotypeId,
                    statusWorkflowDefinitionId,
                    hasAdditionalFacts,
                    hasInventoryTypes,
                    hasActionSchema,
                    smallIconId,
                    possibleAddressTypes,
                    mobileDeduplicationRuleSetId,
                    registeredIdentifierTypeUseMap,
                    addressGeoDefinitionId);
        }

        // Closed only after all the follow-up lookups above have finished.
        dataReader.close();
            
        return partyRoleType;
    }

    /**
     * Returns the entity unchanged only when its state is Unchanged. New, Changed and Deleted all
     * throw one translated error, and any other state throws a second one, so nothing is ever
     * saved here.
     */
    @Override
    public EntityElement modify(EntityElement entity)
            throws LibraryException
    {
        EntityElement modifiedEntity = null;
        EntityState entityState = entity.getState();

        switch(entityState)
        {
            case Unchanged:
                modifiedEntity = entity;
                break;

            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate(
                        "4d073e8b-6d53-4eb1-a58c-2aa1168eafc4",
                        "Encja nie może zostać zmodyfikowana.",
                        ContextType.Error));

            default:
                throw new LibraryException(Dictionary.getInstance().translate(
                        "dc955ec5-c701-496c-83c2-6c669dd84658",
                        "Nieobsługiwany stan encji.",
                        ContextType.Error));
        }

        return modifiedEntity;
    }

    /**
     * A null result from the cache means a miss. Only then is the table queried and the fresh list
     * stored under the same id.
     */
    private List<Integer> getPossibleAddressTypes(int partyRoleTypeId)
            throws Exception
    {
        List<Integer> possibleAddressTypes = PossibleAddressTypesCache.getInstance().getValue(partyRoleTypeId);

        if(possibleAddressTypes == null)
        {
            possibleAddressTypes = new ArrayList<>();

            DbExecuteSingleQuery dbSingleQuery = new DbExecuteSingleQuery();
            List<DbParameter> dbParameterList = new ArrayList<>();

            DbParameterSingleValue partyRoleTypeIdDbParameter =
                    this.createParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);
            dbParameterList.add(partyRoleTypeIdDbParameter);

            dbSingleQuery.setQueryTemplate(PartyRoleTypeRepository.SELECT_POSSIBLE_ADDRESS_TYPES);
            dbSingleQuery.setParameterList(dbParameterList);

            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector iDbConnector = dbManager.getDbConnector();
            IDataReader dataReader = iDbConnector.executeReader(dbSingleQuery);

            // Adds ids in the order the reader returns them, and duplicates are kept if the table
            // holds any.
            while (dataReader.nextResult())
            {
                Integer addressTypeId = dataReader.getInt32(0);
                possibleAddressTypes.add(addressTypeId);
            }
            // An empty list is cached too, so a type with no allowed address types is not queried
            // again. On this path the caller receives the same list object that was stored.
            PossibleAddressTypesCache.getInstance().addElement(partyRoleTypeId, possibleAddressTypes);

            dataReader.close();
        }

        return possibleAddressTypes;
    }

    private Map<Integer, String> getRegisteredIdentifierTypeUseMap(Integer entityId, Integer entityElementId)
            throws Exception
    {
        // Builds a new repository with a null identity on every call, solely to read the
        // identifier type map.
        RegisteredIdentifierRepository registeredIdentifierRepository = new RegisteredIdentifierRepository(null);
        return registeredIdentifierRepository.getRegisteredIdentifierTypeMap(entityId, entityElementId);
    }

    /**
     * Returns true when executeScalar gives back any non-null value, that is, when at least one
     * action schema type references this party role type.
     */
    private Boolean hasActionSchema(int partyRoleTypeId)
            throws Exception
    {   
        DbExecuteSingleQuery dbSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();

        DbParameterSingleValue partyRoleTypeIdDbParameter = 
                this.createParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);
        dbParameterList.add(partyRoleTypeIdDbParameter);

        dbSingleQuery.setQueryTemplate(PartyRoleTypeRepository.SELECT_HAS_ACTION_SCHEMA);
        dbSingleQuery.setParameterList(dbParameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector iDbConnector = dbManager.getDbConnector();
        Object actionSchema = iDbConnector.executeScalar(dbSingleQuery);

        Boolean result = actionSchema != null ? true : false;
                
        return result;
    }

    /**
     * Returns true as soon as one assigned fact definition passes the current permission
     * executor's check. If definitions exist but none is permitted, the result stays false.
     */
    private Boolean hasFactDefinitions(int partyRoleTypeId)
            throws Exception
    {
        boolean hasFacts = false;
        
        DbExecuteSingleQuery dbSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();

        DbParameterSingleValue entityIdDbParameter = 
                this.createParameter("@EntityId", DbType.Integer, EntityType.PartyRoleType.getValue());
        dbParameterList.add(entityIdDbParameter);
        
        DbParameterSingleValue entityElementIdDbParameter = 
                this.createParameter("@EntityElementId", DbType.Integer, partyRoleTypeId);
        dbParameterList.add(entityElementIdDbParameter);
        
        dbSingleQuery.setQueryTemplate(PartyRoleTypeRepository.SELECT_FACT_DEFINITIONS);
        dbSingleQuery.setParameterList(dbParameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector iDbConnector = dbManager.getDbConnector();
        IDataReader dataReader = iDbConnector.executeReader(dbSingleQuery);
        
        Integer additionalFactDefinitionEntityId = EntityType.AdditionalFactDefinition.getValue();

        // nextResult runs before the flag is tested. For example, with ids 5, 8 and 9 where only 8
        // is permitted: row 5 gives false, row 8 gives true, nextResult then advances to 9, and
        // the loop exits without reading it.
        while (dataReader.nextResult() && !hasFacts)
        {
            Integer additionalFactDefinitionId = dataReader.getInt32(0);
            hasFacts = EntityElementPermissionManager.getCurrentPermissionExecutor()
                        .isValidParameterPermission(
                                additionalFactDefinitionEntityId,
                                additionalFactDefinitionId);
        }
            
        dataReader.close();
            
        return hasFacts;
    }

    /**
     * Uses the same stop-at-first-permitted pattern as hasFactDefinitions, but checks each
     * assigned inventory type against the InventoryType entity.
     */
    private Boolean hasInventoryTypes(int partyRoleTypeId)
            throws Exception
    {
        boolean hasInventoryTypes = false;
        
        DbExecuteSingleQuery dbSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();

        DbParameterSingleValue partyRoleTypeIdDbParameter = 
                this.createParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);
        dbParameterList.add(partyRoleTypeIdDbParameter);

        dbSingleQuery.setQueryTemplate(PartyRoleTypeRepository.SELECT_INVENTORY_TYPES);
        dbSingleQuery.setParameterList(dbParameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector iDbConnector = dbManager.getDbConnector();
        IDataReader dataReader = iDbConnector.executeReader(dbSingleQuery);
        
        Integer inventoryTypeEntityId = EntityType.InventoryType.getValue();

        while (dataReader.nextResult() && !hasInventoryTypes)
        {
            Integer inventoryTypeId = dataReader.getInt32(0);
            hasInventoryTypes = EntityElementPermissionManager.getCurrentPermissionExecutor()
                        .isValidParameterPermission(
                                inventoryTypeEntityId,
                                inventoryTypeId);
        }
            
        dataReader.close();
            
        return hasInventoryTypes;
    }
    
}
