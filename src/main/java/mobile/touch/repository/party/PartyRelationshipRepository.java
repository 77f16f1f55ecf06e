/*
 * Reads and writes party relationship rows, each linking a client party role and a supplier party
 * role under a relationship type, and answers several lookups about them. Saving goes through
 * modify. It first looks for a row with the same type, client and supplier, reusing that row's id
 * and switching the item to an update. Only when none is found does it draw a fresh id from the
 * table pool, then dispatch on the entity state to insert, update or delete, and finally save
 * attributes. The item's first and second party roles are mapped onto the ClientRoleId and
 * SupplierRoleId columns by its direction type, both when reading a row and when binding
 * parameters, and inserts and updates may also create a party role owner record. Methods that open
 * a transaction on the inherited connector commit it, or roll back and rethrow on failure;
 * insertEntity and updateEntity open theirs inside the one opened by modify.
 */
package mobile.touch.repository.party;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.Logger;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.entity.party.PartyRelationship;
import mobile.touch.domain.entity.party.RelationshipDirectionType;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Extends the attribute-aware base repository: loadAttributes, deleteAllAttributes and
 * modifyAllAttributes tie each relationship's attributes to its row, and the inherited _connector
 * runs every query in this class.
 */
public class PartyRelationshipRepository extends AttributeSupportBaseRepository
{
    /**
     * Table used by the insert, update and delete queries, and also the key passed to the table
     * pool when a new PartyRelationshipId is allocated.
     */
    private static final String TableName = "dbo_PartyRelationship";

    /**
     * Parameter names here must match those built by createParams; the PartyRelationshipId is
     * supplied by the caller as a parameter, not produced by the insert.
     */
    private static final String InsertQuery = "insert into " + TableName + " (PartyRelationshipId, PartyRelationshipTypeId, ClientRoleId, SupplierRoleId, RecordSourceId, RecordSourceEntityElementId, RecordSourceEntityId, EntityElementId," +
                                                              "EntityElementValueId ) values (@PartyRelationshipId, @PartyRelationshipTypeId, @ClientRoleId, @SupplierRoleId, @RecordSourceId, @RecordSourceEntityElementId, @RecordSourceEntityId, @EntityElementId," +
                                                              "@EntityElementValueId )";

    private static final String GetExistingIdQuery = "select PartyRelationshipId from " + TableName + " where PartyRelationshipTypeId = @PartyRelationshipTypeId and ClientRoleId = @ClientRoleId and SupplierRoleId = @SupplierRoleId and (@IndirectOnly = 0 or (@IndirectOnly = 1 and RecordSourceEntityId is not null and RecordSourceEntityElementId is not null ) )";

    /**
     * Used by getPartyRoleTypeId; an unknown role id yields no row.
     */
    private static final String GetPartyRoleTypeIdQuery = "select PartyRoleTypeId from dbo_PartyRole where PartyRoleId = @PartyRoleId";

    private static final String UpdateQuery = "update " + TableName + " set PartyRelationshipTypeId = @PartyRelationshipTypeId, ClientRoleId = @ClientRoleId, SupplierRoleId = @SupplierRoleId," +
                                                              "RecordSourceId = @RecordSourceId," +
                                                              "RecordSourceEntityElementId = @RecordSourceEntityElementId, RecordSourceEntityId = @RecordSourceEntityId, EntityElementId = @EntityElementId, EntityElementValueId = @EntityElementValueId " +
                                                              "where PartyRelationshipId = @PartyRelationshipId";

    private static final String DeleteQuery = "delete from " + TableName + " where @PartyRelationshipId = PartyRelationshipId";

    private static final String SelectQuery = "select PartyRelationshipId, PartyRelationshipTypeId, ClientRoleId, SupplierRoleId,RecordSourceId,RecordSourceEntityElementId, RecordSourceEntityId, EntityElementId, EntityElementValueId from " + TableName +
                                              " where PartyRelationshipId = @Id";

    private static final String UpdatePartyRoleOwnerAfterRelationshipInsertUpdateQuery = "select prs.ClientRoleId as NewOwnerPartyRoleId, prs.SupplierRoleId as ForClientPartyRoleId, prot.PartyRoleOwnerTypeId as OwnerTypeId, prot.ActionDefinitionAvailabilityId as OwnerTypeActionDefinitionAvailabilityId " +
                                                              "       from dbo_PartyRelationship prs " +
                                                              "       \tinner join dbo_PartyRelationshipConstraint prsc on prsc.PartyRelationshipTypeId = prs.PartyRelationshipTypeId " +
                                                              "       \tinner join dbo_PartyRelationshipType prst  on prst.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId " +
                                                              "       \tinner join dbo_PartyRoleOwnerType prot  on prot.PartyRoleTypeId = prsc.SupplierRoleTypeId " +
                                                              "       \tleft join dbo_PartyRoleOwner pro  on pro.PartyRoleOwnerTypeId = prot.PartyRoleOwnerTypeId and pro.PartyRoleId = prs.SupplierRoleId " +
                                                              "       where prs.PartyRelationshipId = @PartyRelationshipId and prsc.ClientRoleTypeId = 11 and prst.PartyRelationshipStereotypeId = 1 and pro.PartyRoleOwnerId is null and prot.AutoUpdateOwner = 1 " +
                                                              "\t\t\tand prot.PartyRoleTypeId = @PartyRoleTypeId " +
                                                              "       UNION " +
                                                              "       select prs.SupplierRoleId as NewOwnerPartyRoleId, prs.ClientRoleId as ForClientPartyRoleId, prot.PartyRoleOwnerTypeId as OwnerTypeId, prot.ActionDefinitionAvailabilityId as OwnerTypeActionDefinitionAvailabilityId " +
                                                              "       \tfrom dbo_PartyRelationship prs " +
                                                              "       \tinner join dbo_PartyRelationshipConstraint prsc on prsc.PartyRelationshipTypeId = prs.PartyRelationshipTypeId " +
                                                              "       \tinner join dbo_PartyRelationshipType prst  on prst.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId " +
                                                              "       \tinner join dbo_PartyRoleOwnerType prot  on prot.PartyRoleTypeId = prsc.ClientRoleTypeId " +
                                                              "       \tleft join dbo_PartyRoleOwner pro  on pro.PartyRoleOwnerTypeId = prot.PartyRoleOwnerTypeId and pro.PartyRoleId = prs.ClientRoleId " +
                                                              "       where prs.PartyRelationshipId = @PartyRelationshipId and prsc.SupplierRoleTypeId = 11 and prst.PartyRelationshipStereotypeId = 1 and pro.PartyRoleOwnerId is null and prot.AutoUpdateOwner = 1 " +
                                                              "\t\t\tand prot.PartyRoleTypeId = @PartyRoleTypeId ";
    
    
    /**
     * Counts stereotype 1 relationships between a given client role and the user as supplier;
     * existsRelation treats any count above zero as an existing relation.
     */
    private static final  String SelectExistsRelationdQuery = "select count(prl.PartyRelationshipId) \n" +
															  "from dbo_PartyRelationship prl \n" +
															  "join dbo_PartyRelationshipType prst on prst.PartyRelationshipTypeId = prl.PartyRelationshipTypeId \n" +
															  "where prl.ClientRoleId = @ClientPartyRoleId \n" +
															  "and prl.SupplierRoleId = @UserId \n" +
															  "and prst.PartyRelationshipStereotypeId = 1 ";

    /**
     * Same count, but the client role is the communication's CustomerPartyRoleId rather than a
     * passed value; an unknown communication id leaves the inner join empty and the count at zero.
     */
    private static final  String SelectExistsRelationdForCommunicationQuery = "select count(prl.PartyRelationshipId) \n" +
            "from dbo_PartyRelationship prl \n" +
            "join dbo_PartyRelationshipType prst on prst.PartyRelationshipTypeId = prl.PartyRelationshipTypeId \n" +
            "join dbo_Communication com on com.CustomerPartyRoleId = prl.ClientRoleId and com.CommunicationId = @CommunicationId \n" +
            "where prl.SupplierRoleId = @UserId \n" +
            "and prst.PartyRelationshipStereotypeId = 1 ";


    private static final String SelectFromActivityContextFilterRoleDefinition =
            "select case when prs.ClientRoleId = @PartyRoleId then prs.SupplierRoleId " +
                    "\t\t\t else prs.ClientRoleId end as PartyRoleId " +
                    "from dbo_ActivityContextFilterRoleDefinition acfrd " +
                    "\tjoin dbo_ActivityContextFilterContentDefinition acfcd on acfcd.ActivityContextFilterContentDefinitionId = acfrd.ActivityContextFilterContentDefinitionId " +
                    "\tjoin dbo_PartyRelationship prs on prs.PartyRelationshipTypeId = acfcd.PartyRelationshipTypeId and ( prs.ClientRoleId = @PartyRoleId or prs.SupplierRoleId = @PartyRoleId) " +
                    "where  " +
                    "\tacfrd.ActivityContextFilterRoleDefinitionId = @ActivityContextFilterRoleDefinitionId ";
    
    private static final String ExistingTypeCountQuery = "select count(*) _count from " +
			     								 "dbo_PartyRelationship prs " + 
	  			     					         "inner join dbo_PartyRelationshipType prst on prs.PartyRelationshipTypeId = prst.PartyRelationshipTypeId " +	 
	  			     					"where prs.RecordSourceEntityId is null and " + 
	  			     					       "RecordSourceEntityElementId is null and " +
	  			     					       "( " + 
	  			     					          "( prs.PartyRelationshipTypeId = @PartyRelationshipTypeId) and ( " +
	  			     					          "( " + 
	  			     					            "1 = @Direction and " + 
	  			     					              "( prs.ClientRoleId = @SecondPartyRoleId and " + 
	  			     					                "( " + 
	  			     					                    "( prst.ClientSideMultiplicityId in (3,4) ) or " +	
	  			     					                   "( prst.ClientSideMultiplicityId in (1,2) and prs.SupplierRoleId=@FirstPartyRoleId ) " +
	  			     					                    ")" +
	  			     					               " )" +
	  			     					            " ) " +
	  			     					          "or " +
	  			     					          "( " +         
	  			     					            "0 = @Direction and " +                              
	  			     					               "( prs.SupplierRoleId = @SecondPartyRoleId and prs.ClientRoleId = @FirstPartyRoleId ) " +
	  			     					            ")" +
		 			                               "))";
    /**
     * Returns at most one client role of party role type 11 that has a type 1 relationship with
     * the given role as supplier; supportsAnyUsers only checks whether a row came back.
     */
    private static final String SupportsAnyUserQuery =
            "select " +
            "\tprs.ClientRoleId " +
            "from " +
            "\tdbo_PartyRelationship prs " +
            "\tinner join dbo_PartyRole pr on pr.PartyRoleId = prs.ClientRoleId " +
            "where " +
            "\tprs.SupplierRoleId = @PartyRoleId and prs.PartyRelationshipTypeId = 1 and pr.PartyRoleTypeId = 11 limit 1";

    private static final String SelectClientInRelation = "SELECT distinct ClientRoleId FROM \n" +
            "dbo_PartyRelationship WHERE \n" +
            "PartyRelationshipTypeId = @PartyRelationshipTypeId AND SupplierRoleId = @SupplierRoleId AND (ClientRoleId in (@ClientsRoleId) OR '@ClientsRoleId' = '-1')";

    public PartyRelationshipRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    protected void fillPartyRelationshipEntity(EntityIdentity entityIdentity , PartyRelationship entity) throws Exception
    {
        
    }

    /**
     * Returns true at once for any state other than New. For a new item it runs
     * ExistingTypeCountQuery and allows the save only when the count is zero; if no row is read
     * the result stays false. Example: direction 0, type 4, first role 5, second role 9 gives true
     * unless a directly entered type 4 row with client 5 and supplier 9 exists.
     */
    public boolean canSaveRelationship(PartyRelationship item) throws Exception
    {
    	// Must equal the _count alias in ExistingTypeCountQuery, since the column is looked up by
    	// that name.
    	final String _countOrdinal = "_count";

		boolean canBeAdded = false;   
    	
    	EntityState state = item.getState();
    	if (!state.equals(EntityState.New))
    	{
    		canBeAdded = true;
    	}
    	else
    	{
    		try
    		{
    			// The read runs in its own transaction, committed after the reader is closed; any
    			// failure rolls it back and the exception is rethrown to the caller.
    			_connector.beginTransaction();
    			    			
    			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                List<DbParameter> parameterList = new ArrayList<DbParameter>();                             

                DbParameterSingleValue direction =
                        this.createParameter("@Direction", DbType.Integer, item.getDirection());
                parameterList.add(direction);
                
                DbParameterSingleValue partyRelationshipType =
                        this.createParameter("@PartyRelationshipTypeId", DbType.Integer, item.getTypeId());
                parameterList.add(partyRelationshipType);

                DbParameterSingleValue secondPartyRole =
                        this.createParameter("@SecondPartyRoleId", DbType.Integer, item.getSecondPartyRoleId());
                parameterList.add(secondPartyRole);
                
                DbParameterSingleValue firstPartyRole =
                        this.createParameter("@FirstPartyRoleId", DbType.Integer, item.getFirstPartyRoleId());
                parameterList.add(firstPartyRole);
                
                query.setQueryTemplate(ExistingTypeCountQuery);
                query.setParameterList(parameterList);

                IDataReader reader = _connector.executeReader(query);

                int countIdx = reader.getOrdinal(_countOrdinal);
                			
                if (reader.read())
                {
                    int count = reader.getInt32(countIdx);
                    if (count == 0)
                    {
                        canBeAdded = true;
                    }
                    else
                    {
                        canBeAdded = false;
                    }
                }

                reader.close();

                _connector.commitTransaction();
    		}
    	    catch (Exception ex)
			{
				_connector.rollbackTransaction();
				throw ex;
			}    	
		}
    	return canBeAdded;
    }

	/**
	 * A non-null communicationId takes precedence, and clientPartyRoleId is then ignored;
	 * otherwise the client role is bound directly. A null scalar or a zero count both give false.
	 */
	public boolean existsRelation(
			@NonNull Integer userId,
			@Nullable Integer clientPartyRoleId,
            @Nullable Integer communicationId) throws Exception {

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        if (communicationId != null) {
            query.setQueryTemplate(SelectExistsRelationdForCommunicationQuery);
            query.addSingleParameter("@CommunicationId", DbType.Integer, communicationId);
        } else {
            query.setQueryTemplate(SelectExistsRelationdQuery);
            query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        }
        query.addSingleParameter("@UserId", DbType.Integer, userId);

		Integer relationCount = (Integer) _connector.executeScalar(query);

		return relationCount != null && relationCount > 0;
	}

	/**
	 * Builds an Unchanged PartyRelationship from the row whose id is the Id key, or returns null
	 * when no row is read. The optional Direction key decides how the stored client and supplier
	 * columns map back onto the first and second roles.
	 */
	@Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        PartyRelationship partyRelationship = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        //////////////////////////////////// Wartości OrdinalId //////////////////////
        final String partyRelationshipIdOrdinal = "PartyRelationshipId";
        final String partyRelationshipTypeIdOrdinal = "PartyRelationshipTypeId";
        final String clientRoleIdOrdinal = "ClientRoleId";
        final String supplierRoleIdOrdinal = "SupplierRoleId";
        final String recordSourceIdOrdinal = "RecordSourceId";
        final String recordSourceEntityElementIdOrdinal = "RecordSourceEntityElementId";
        final String recordSourceEntityIdOrdinal = "RecordSourceEntityId";
        final String entityElementIdOrdinal = "EntityElementId";
        final String entityElementValueIdOrdinal = "EntityElementValueId";

        //////////////////////////////////// Parametry //////////////////////
        final String idKey = "Id";
        final String directionKey = "Direction";

        //////////////////////////////////// Zmienne główne //////////////////////
        Integer direction = null;
        Integer id = null;
        
        Map<String, Object> keyMap = entityIdentity.getKeys();
        // Only the Id and Direction keys are used and all others are ignored. Values are parsed
        // with Integer.decode from their string form, so "31" and "0x1F" both give 31, and a null
        // value leaves the variable null.
        if (!keyMap.isEmpty())
        {
            for (Map.Entry<String, Object> item : keyMap.entrySet())
            {
                String name = item.getKey();
                Object value = item.getValue();

                if (name.equals(idKey))
                {
                    if (value != null)
                        id = Integer.decode(value.toString());
                }
                else if (name.equals(directionKey))
                {
                    if (value != null)
                        direction = Integer.decode(value.toString());                  
                }
            }
        }

        // A missing Id key binds a null @Id; in SQL an equality test against null is never true,
        // so no row comes back and find returns null.
        DbParameterSingleValue relationshipId =
                this.createParameter("@Id", DbType.Integer, id);
        parameterList.add(relationshipId);

        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        
        // Only the first row read is used.
        if (reader.nextResult())
        {
            int partyRelationshipIdIdx = reader.getOrdinal(partyRelationshipIdOrdinal);
            int partyRelationshipTypeIdIdx = reader.getOrdinal(partyRelationshipTypeIdOrdinal);
            int clientRoleIdIdx = reader.getOrdinal(clientRoleIdOrdinal);
            int supplierRoleIdIdx = reader.getOrdinal(supplierRoleIdOrdinal);
            int recordSourceIdIdx = reader.getOrdinal(recordSourceIdOrdinal);
            int recordSourceEntityElementIdIdx = reader.getOrdinal(recordSourceEntityElementIdOrdinal);
            int recordSourceEntityIdIdx = reader.getOrdinal(recordSourceEntityIdOrdinal);
            int entityElementIdIdx = reader.getOrdinal(entityElementIdOrdinal);
            int entityElementValueIdIdx = reader.getOrdinal(entityElementValueIdOrdinal);           

            int partyRelationshipId = reader.getInt32(partyRelationshipIdIdx);
            int partyRelationshipTypeId = reader.getInt32(partyRelationshipTypeIdIdx);
            int clientRoleId = reader.getInt32(clientRoleIdIdx);
            int supplierRoleId = reader.getInt32(supplierRoleIdIdx);
            int recordSourceId = reader.getInt32(recordSourceIdIdx);

            // The first five columns are read as plain ints, while these four may be NULL in the
            // table and are carried over as null fields.
            Integer recordSourceEntityElementId = reader.isDBNull(recordSourceEntityElementIdIdx) ? null : reader.getInt32(recordSourceEntityElementIdIdx);
            Integer recordSourceEntityId = reader.isDBNull(recordSourceEntityIdIdx) ? null : reader.getInt32(recordSourceEntityIdIdx);
            Integer entityElementId = reader.isDBNull(entityElementIdIdx) ? null : reader.getInt32(entityElementIdIdx);
            Integer entityElementValueId = reader.isDBNull(entityElementValueIdIdx) ? null : reader.getInt32(entityElementValueIdIdx);            

            partyRelationship = new PartyRelationship();
            partyRelationship.setId(partyRelationshipId);

            // When the new entity reports no direction type and a Direction key was given, the
            // direction is set from the key and its type read again; in every other case
            // ClientSupplier is assumed.
            RelationshipDirectionType directionType = partyRelationship.getDirectionType();

            if (directionType == null && direction != null)
            {
                partyRelationship.setDirection(direction);
                directionType = partyRelationship.getDirectionType();
            }
            else
            {
                directionType = RelationshipDirectionType.ClientSupplier;
            }

            partyRelationship.setTypeId(partyRelationshipTypeId);

            // ClientSupplier keeps the client as first role; SupplierClient swaps them, so a row
            // with client 5 and supplier 8 becomes first 8, second 5.
            switch (directionType)
            {
                case ClientSupplier:
                    partyRelationship.setFirstPartyRoleId(clientRoleId);
                    partyRelationship.setSecondPartyRoleId(supplierRoleId);
                    break;

                case SupplierClient:
                    partyRelationship.setFirstPartyRoleId(supplierRoleId);
                    partyRelationship.setSecondPartyRoleId(clientRoleId);
                    break;
            }

            partyRelationship.setRecordSourceId(recordSourceId);
            partyRelationship.setRecordSourceEntityId(recordSourceEntityId);
            partyRelationship.setRecordSourceEntityElementId(recordSourceEntityElementId);
            partyRelationship.setEntityElementId(entityElementId);
            partyRelationship.setEntityElementValueId(entityElementValueId);

            // Marked Unchanged so that passing it straight back to modify skips the row write
            // unless the caller changes its state.
            partyRelationship.setState(EntityState.Unchanged);
        }
        reader.close();

        return partyRelationship;
    }

	/**
	 * Saves one relationship in a transaction. It resolves the row id in up to three steps,
	 * dispatches on the state, and then saves attributes using the state the item had before the
	 * row was written.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{		
		try
		{
            _connector.beginTransaction();
                        
			PartyRelationship relationship = (PartyRelationship)item;            
            
			int id = relationship.getId();
            
            // A zero id marks an item not yet tied to a row. The first lookup only accepts an
            // indirect row, one whose record source entity columns are both set, with the same
            // type and roles.
            if (id == 0)
            {
                id = getExistingRelationshipId(relationship, true);
                //usuwam wewnętrzny atrybut
                if (id > 0)
                {
                	// The old row is reloaded by id, with the item's own direction, so its
                	// attributes can be loaded and then removed before the row is taken over.
                	EntityIdentity oldRelationshipEntityIdentity = new EntityIdentity("Id", id);
                	oldRelationshipEntityIdentity.addValue("Direction", relationship.getDirection());
                	
                	PartyRelationship oldRelationship = (PartyRelationship)find(oldRelationshipEntityIdentity);
                	
                	// Dopiero ponizsze zalaczenie listy atrybutow powoduje, ze wszystkie ponizsze operacje na atrybutach sa wykonywane dla istniejacych atrybutow
                	this.loadAttributes(oldRelationship);                	                	
                	
                	// The indirect row's attributes are all deleted; they are replaced later by
                	// modifyAllAttributes with the item's attributes.
                	this.deleteAllAttributes(oldRelationship);                	                	

                	// The found row is taken over as a direct one: record source set to 1, the
                	// source and element references cleared, and the item switched to Changed so
                	// it is written by the update.
                	relationship.setId(id);
                    relationship.setRecordSourceId(1);
                    relationship.setRecordSourceEntityElementId(null);
                    relationship.setRecordSourceEntityId(null);
                    relationship.setEntityElementId(null);
                    relationship.setEntityElementValueId(null);
                    relationship.setState(EntityState.Changed);
                }
            }
            // If no indirect row matched, any row with the same type and roles is reused, which
            // turns an intended insert into an update of that existing row.
            if (id == 0)
            {
                id = getExistingRelationshipId(relationship);

                if (id > 0)
                {
                    relationship.setId(id);
                    relationship.setState(EntityState.Changed);
                }
            }            

            // Only when no matching row exists is a new id drawn from the table pool; it is passed
            // to insertEntity because the item itself still holds 0.
            if (id == 0)
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool pool = tablePoolRepository.getNextUniqueId(TableName);

                id = pool.getTableUniqueId();
            }

            // The state is captured before the switch because insertEntity and updateEntity reset
            // it to Unchanged, while modifyAllAttributes needs the original one.
            EntityState entityState = relationship.getState();
			switch (relationship.getState())
			{
				case Unchanged:
					break;
				case New:
					// insertEntity returns the same item, now carrying the new id and the
					// Unchanged state.
					item = this.insertEntity(relationship, id);
					break;
				case Changed:
					item = this.updateEntity(relationship);
					break;
				case Deleted:
					// deleteEntity returns null, so modify returns null for a deleted item.
					item = this.deleteEntity(relationship);
					break;
				default:
					// Any other state aborts with a translated error; the catch below rolls back
					// everything done so far in this call.
					throw new LibraryException(	Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
			}

            // Attributes are saved after the row is written, for every state including Deleted,
            // using the state captured before the switch.
            this.modifyAllAttributes(relationship, entityState);
            
            _connector.commitTransaction();
            
			return item;
		}
		catch (Exception ex)
		{
            _connector.rollbackTransaction();
			throw ex;
		}
	}

    /**
     * Inserts the row under the given id, sets that id on the item and marks it Unchanged. Unless
     * the item disables it, the owner update then runs inside the same transaction, so a failure
     * there is rolled back and rethrown together with the insert.
     */
    private EntityElement insertEntity(PartyRelationship item, int id) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // The id must be on the item before the owner update, because that query selects the
            // relationship by relation.getId().
            item.setId(id);
            Logger.logMessage(Logger.LogType.Warning, Integer.toString(id));
            item.setState(EntityState.Unchanged);

            if (!item.getIsAutoUpdateOwnerDisabled())
                updatePartyRoleOwnerAfterRelationshipInsertUpdate(item);

            _connector.commitTransaction();
            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Returns the PartyRoleTypeId of the given role, or 0 when no row is read; unlike the writing
     * methods it opens no transaction.
     */
    public int getPartyRoleTypeId(Integer partyRoleId) throws LibraryException {
        int partyRoleTypeId = 0;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partyRelationshipTypeId =
                this.createParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        parameterList.add(partyRelationshipTypeId);

        query.setQueryTemplate(GetPartyRoleTypeIdQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        final String partyRoleTypeIdOrdinal = "PartyRoleTypeId";

        if (reader.nextResult())
        {
            int partyRoleTypeIdIdx = reader.getOrdinal(partyRoleTypeIdOrdinal);

            partyRoleTypeId = reader.getInt32(partyRoleTypeIdIdx);
        }
        reader.close();
        return partyRoleTypeId;
    }

    /**
     * Overload with indirectOnly false, so a row matches whatever its record source columns hold.
     */
    private int getExistingRelationshipId(PartyRelationship item) throws Exception
    {
        return getExistingRelationshipId(item, false);
    }

    /**
     * Returns the id of the first matching row, or 0 when none is read. The item must have a
     * direction type: a null value makes the switch throw a NullPointerException.
     */
    private int getExistingRelationshipId(PartyRelationship item, boolean indirectOnly) throws Exception
    {
        int relationshipId = 0;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partyRelationshipTypeId =
                this.createParameter("@PartyRelationshipTypeId", DbType.Integer, item.getTypeId());
        parameterList.add(partyRelationshipTypeId);

        DbParameterSingleValue indirectOnlyParam =
                this.createParameter("@IndirectOnly", DbType.Integer, indirectOnly ? 1 : 0);
        parameterList.add(indirectOnlyParam);

        DbParameterSingleValue clientRoleId = null;
        DbParameterSingleValue supplierRoleId = null;

        // Roles are mapped exactly as createParams maps them, so the lookup tests the same columns
        // an insert of this item would write.
        RelationshipDirectionType directionType = item.getDirectionType();

        switch (directionType)
        {
            case ClientSupplier:
            {
                clientRoleId =
                        this.createParameter("@ClientRoleId", DbType.Integer, item.getFirstPartyRoleId());

                supplierRoleId =
                        this.createParameter("@SupplierRoleId", DbType.Integer, item.getSecondPartyRoleId());
            }
            break;

            case SupplierClient:
            {
                supplierRoleId =
                        this.createParameter("@SupplierRoleId", DbType.Integer, item.getFirstPartyRoleId());

                clientRoleId =
                        this.createParameter("@ClientRoleId", DbType.Integer, item.getSecondPartyRoleId());
            }
            break;
        }

        parameterList.add(clientRoleId);
        parameterList.add(supplierRoleId);

        query.setQueryTemplate(GetExistingIdQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        final String partyRelationshipIdOrdinal = "PartyRelationshipId";

        if (reader.nextResult())
        {
            int partyRelationshipIdIdx = reader.getOrdinal(partyRelationshipIdOrdinal);

            relationshipId = reader.getInt32(partyRelationshipIdIdx);
        }
        reader.close();

        return relationshipId;
    }

    /**
     * Rewrites the row under the item's own id, not under modify's local id, so the id has to be
     * set on the item before this is called.
     */
    private EntityElement updateEntity(PartyRelationship item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            int id = item.getId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            if (!item.getIsAutoUpdateOwnerDisabled())
                updatePartyRoleOwnerAfterRelationshipInsertUpdate(item);

            _connector.commitTransaction();
            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    private List<DbParameter> createParams(PartyRelationship item, int id)
    {
        DbParameterSingleValue identifier;
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The id is passed in separately because, on insert, the item still holds 0 at this point.
        identifier = this.createParameter("@PartyRelationshipId", DbType.Integer, id);
        parameterList.add(identifier);

        DbParameterSingleValue partyRelationshipTypeId =
                this.createParameter("@PartyRelationshipTypeId", DbType.Integer, item.getTypeId());
        parameterList.add(partyRelationshipTypeId);

        DbParameterSingleValue clientRoleId = null;
        DbParameterSingleValue supplierRoleId = null;

        RelationshipDirectionType directionType = item.getDirectionType();

        switch(directionType)
        {
            case ClientSupplier:
            {
                clientRoleId =
                    this.createParameter("@ClientRoleId", DbType.Integer, item.getFirstPartyRoleId());

                supplierRoleId =
                    this.createParameter("@SupplierRoleId", DbType.Integer, item.getSecondPartyRoleId());
            }
            break;

            case SupplierClient:
            {
                supplierRoleId =
                    this.createParameter("@SupplierRoleId", DbType.Integer, item.getFirstPartyRoleId());

                clientRoleId =
                    this.createParameter("@ClientRoleId", DbType.Integer, item.getSecondPartyRoleId());
            }
            break;
        }

        parameterList.add(clientRoleId);
        parameterList.add(supplierRoleId);

        DbParameterSingleValue recordSourceId =
                this.createParameter("@RecordSourceId", DbType.Integer, item.getRecordSourceId());
        parameterList.add(recordSourceId);

        DbParameterSingleValue recordSourceEntityElementId =
                this.createParameter("@RecordSourceEntityElementId", DbType.Integer, item.getRecordSourceEntityElementId());
        parameterList.add(recordSourceEntityElementId);

        DbParameterSingleValue recordSourceEntityId =
                this.createParameter("@RecordSourceEntityId", DbType.Integer, item.getRecordSourceEntityId());
        parameterList.add(recordSourceEntityId);

        DbParameterSingleValue entityElementId =
                this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);

        DbParameterSingleValue entityElementValueId =
                this.createParameter("@EntityElementValueId", DbType.Integer, item.getEntityElementValueId());
        parameterList.add(entityElementValueId);

        return parameterList;
    }

    /** Metoda aktualizująca właściciela obiektu po utworzeniu lub zmodyfikowaniu relacji. */
    private void updatePartyRoleOwnerAfterRelationshipInsertUpdate(PartyRelationship relation)
            throws Exception
    {
        // Runs the owner query for this relationship, filtered by the first party role's type.
        // Only the first returned row is handled, even when both union halves match. An owner
        // record is written only when the relation's second party role appears in the user
        // availability list of the owner type's action definition availability.
        final String newOwnerPartyRoleIdOrdinal = "NewOwnerPartyRoleId";
        final String forClientPartyRoleIdOrdinal = "ForClientPartyRoleId";
        final String ownerTypeIdOrdinal = "OwnerTypeId";
        final String ownerTypeActionDefinitionAvailabilityIdOrdinal = "OwnerTypeActionDefinitionAvailabilityId";

        final String partyRelationshipIdParam = "@PartyRelationshipId";
        final String partyRoleTypeIdParam = "@PartyRoleTypeId";

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(UpdatePartyRoleOwnerAfterRelationshipInsertUpdateQuery);

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
                this.createParameter(partyRelationshipIdParam, DbType.Integer, relation.getId());
        parameterList.add(identifier);

        // The first party role's type id restricts owner types, so only an owner type defined for
        // that role type can produce a row.
        DbParameterSingleValue type =
                this.createParameter(partyRoleTypeIdParam, DbType.Integer, relation.getFirstPartyRoleTypeId());
        parameterList.add(type);
        
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        if (reader.nextResult())
        {
            boolean ok = false;

            int newOwnerPartyRoleIdIdx = reader.getOrdinal(newOwnerPartyRoleIdOrdinal);
            int forClientPartyRoleIdIdx = reader.getOrdinal(forClientPartyRoleIdOrdinal);
            int ownerTypeIdIdx = reader.getOrdinal(ownerTypeIdOrdinal);
            int ownerTypeActionDefinitionAvailabilityIdIdx =
                    reader.getOrdinal(ownerTypeActionDefinitionAvailabilityIdOrdinal);

            int newOwnerPartyRoleId = reader.getInt32(newOwnerPartyRoleIdIdx);
            int forClientPartyRoleId = reader.getInt32(forClientPartyRoleIdIdx);
            int ownerTypeId = reader.getInt32(ownerTypeIdIdx);
            int ownerTypeActionDefinitionAvailabilityId =
                    reader.getInt32(ownerTypeActionDefinitionAvailabilityIdIdx);

            TaskPartyList taskPartyList = new TaskPartyList(null);

            // Column 1 of each availability row is compared with the second party role id; that id
            // must be non-null, or unboxing it throws a NullPointerException.
            for (Object[] row : taskPartyList.findUserAvailabilityList(ownerTypeActionDefinitionAvailabilityId))
            {
                if (((Integer)row[1]).intValue() == relation.getSecondPartyRoleId().intValue())
                {
                    ok = true;
                    break;
                }
            }

            if (ok)
            {
                // The new owner's role id fills both the first and the last argument, and the
                // owned role is the other side of the relationship taken from the query row.
                PartyRoleOwner owner = new PartyRoleOwner(
                        newOwnerPartyRoleId,
                        new Date(),
                        forClientPartyRoleId,
                        0,
                        ownerTypeId,
                        newOwnerPartyRoleId
                );

                PartyRoleOwnerRepository repo = new PartyRoleOwnerRepository(null);
                repo.modify(owner);
            }
        }
        reader.close();
    }
    
    /**
     * Returns the distinct client role ids of the given relationship type that are related to
     * userId as supplier, limited to the comma-separated clientIds unless clientIds is exactly
     * "-1".
     */
    public Set<Integer> findClientsIsInRelation(Integer userId, String clientIds, int relationTypeId) throws LibraryException
    {
    	Set<Integer> result = new HashSet<Integer>();
    	    	
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();        

        DbParameterSingleValue partyRelationshipTypeIdParam =
                this.createParameter("@PartyRelationshipTypeId", DbType.Integer, relationTypeId);
        parameterList.add(partyRelationshipTypeIdParam);

        DbParameterSingleValue supplierRoleIdParam =
        this.createParameter("@SupplierRoleId", DbType.Integer, userId);
			parameterList.add(supplierRoleIdParam);		
		
			
			// The quoted comparison must be rewritten first: String.replace changes every
			// occurrence, so replacing @ClientsRoleId before it would also alter the text inside
			// '@ClientsRoleId' and break that literal.
			String q = SelectClientInRelation.replace("'@ClientsRoleId' = '-1'", "@AllClients = 1");

			StringBuilder clientRoleIdNames = new StringBuilder();
			int clientIndex = 0;
			// Each non-empty trimmed token gets its own numbered parameter; clientIds must not be
			// null, and a non-numeric token makes Integer.parseInt throw. Example: " 7, ,12"
			// yields @ClientRoleId_0_ = 7 and @ClientRoleId_1_ = 12, giving ClientRoleId in
			// (@ClientRoleId_0_, @ClientRoleId_1_).
			for (String token : clientIds.split(","))
			{
				String value = token.trim();
				if (value.isEmpty())
					continue;

				String name = "@ClientRoleId_" + clientIndex + "_";
				if (clientIndex > 0)
					clientRoleIdNames.append(", ");
				clientRoleIdNames.append(name);
				parameterList.add(this.createParameter(name, DbType.Integer, Integer.parseInt(value)));
				clientIndex++;
			}
			q = q.replace("@ClientsRoleId", clientRoleIdNames.toString());

			DbParameterSingleValue allClientsParam =
			this.createParameter("@AllClients", DbType.Integer, "-1".equals(clientIds) ? 1 : 0);
			parameterList.add(allClientsParam);
			
    	    query.setQueryTemplate(q);
            query.setParameterList(parameterList);
            
            IDataReader reader = _connector.executeReader(query);
                       
            // Each row read adds its first column, and the set drops duplicate client ids.
            while (reader.nextResult())
            {               
            	result.add(reader.getInt32(0));
            }
                    
    	reader.close();
    	
    	return result;
    }
    
    /**
     * Returns the role opposite partyRoleId for each matching relationship, with no
     * de-duplication, and an empty list when nothing matches. Example: with role 5, rows client 5
     * / supplier 8 and client 3 / supplier 5 yield 8 and 3.
     */
    public List<Integer> getAllPartyRolesFromActivityContextFilterRoleDefinition(
        Integer partyRoleId, 
        Integer ActivityContextFilterRoleDefinitionId) throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();          

        DbParameterSingleValue partyRoleIdParam =
            this.createParameter(
            "@PartyRoleId", 
            DbType.Integer, 
            partyRoleId);
        parameterList.add(partyRoleIdParam);      

        DbParameterSingleValue activityContextFilterRoleDefinitionIdParam =
            this.createParameter(
            "@ActivityContextFilterRoleDefinitionId", 
            DbType.Integer, 
            ActivityContextFilterRoleDefinitionId);
        parameterList.add(activityContextFilterRoleDefinitionIdParam);

        query.setQueryTemplate(SelectFromActivityContextFilterRoleDefinition);
        query.setParameterList(parameterList);
            
        IDataReader reader = _connector.executeReader(query);
                       
        while (reader.nextResult())
        {               
            result.add(reader.getInt32(0));
        }
                    
        reader.close();
    	
        return result;
    }

    /**
     * Deletes the row by id without opening its own transaction, so it relies on the caller's, as
     * in modify; it returns null, which modify passes on.
     */
    protected EntityElement deleteEntity(PartyRelationship item) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
                this.createParameter("@PartyRelationshipId", DbType.Integer, item.getId());
        parameterList.add(identifier);

        query.setParameterList(parameterList);

        query.setQueryTemplate(DeleteQuery);

        _connector.executeNonQuery(query);

        return null;
    }

    /**
     * True when SupportsAnyUserQuery returns any row, that is, when the role is supplier in a type
     * 1 relationship whose client role has party role type 11; the returned client id itself is
     * not used.
     */
    public boolean supportsAnyUsers(Integer partyRoleId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partyRoleIdParam =
                this.createParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        parameterList.add(partyRoleIdParam);

        query.setQueryTemplate(SupportsAnyUserQuery);
        query.setParameterList(parameterList);

        Object scalar = _connector.executeScalar(query);

        return scalar != null;
    }
}
