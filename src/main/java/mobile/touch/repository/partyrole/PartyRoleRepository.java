/*
 * Reads and writes party role rows in dbo_PartyRole, along with the data attached to a role: sales
 * channels, registered identifiers, owners, address coordinates, business attributes, status logs
 * and a relationship to the logged-in user. Loading is split in two. find reads the role row,
 * builds the entity through the overridable createEntity and lets the inherited party logic fill
 * the party part. Attributes and identifiers come later, through the public load methods, and
 * those methods set the flags that decide what modify writes back. Saving runs inside one
 * transaction on the shared _connector and dispatches on entity state. insertEntity, updateEntity
 * and insertOrUpdateUserRelationship each open a further begin/commit pair on that same connector.
 */
package mobile.touch.repository.partyrole;

import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.imagereview.PhotoHistoryContextType;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.gps.GeolocationLog;
import mobile.touch.domain.entity.gps.GeolocationStatus;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.Name;
import mobile.touch.domain.entity.party.PartyRelationship;
import mobile.touch.domain.entity.party.PartyRelationshipStereotype;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleStatusLog;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollectionsByStereotypeCollection;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.gps.CoordinatesRepository;
import mobile.touch.repository.party.PartyRepository;
import mobile.touch.repository.party.RegisteredIdentifierRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;

import neon.core.entity.PhotoHistoryContext;
import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Extends PartyRepository, which supplies _connector, createParameter and the party-level find,
 * modify and delete steps that this class calls around its own role-row work.
 */
public class PartyRoleRepository extends PartyRepository
{
	/**
	 * Besides naming the table, this string is the key passed to the TablePool id generator when
	 * modify receives a role whose id is still 0.
	 */
	private static final String TableName = "dbo_PartyRole";
    
    private static final String SelectQuery = "select " +
    		"\tPartyRoleId, " +
    		"\tPartyRoleTypeId, " +
    		"\tPartyId, " +
    		"\tSupervisorPartyRoleId, " +
    		"\tStatusId, " +
    		"\tName," + 
    		"\tShortName, " +
    		"\tAddress," +
    		"\tIsHistorical, " +
    		"\tExternalNumber" +
    		
    		" from " +
    		" \tdbo_PartyRole" +
    		" where " +
    		" \tPartyRoleId = @Id";
    
    private static final String SelectPartyIdQuery = "select " +
    		"\tPartyId from " +
    		"\tdbo_PartyRole where " +
    		"\tPartyRoleId = @Id";
    
    /**
     * Run by getPartyRoleType, which returns the raw type id rather than a PartyRoleType object.
     */
    private static final String SelectPartyRoleTypeIdQuery = "select PartyRoleTypeId from dbo_PartyRole where PartyRoleId = @PartyRoleId";  
    
    /**
     * Returns every role id of one role type and has no ordering clause.
     * findPartyRoleIdListWithPartyRoleType collects the rows.
     */
    private static final String SelectPartyRoleIdListWithPartyRoleType = "select " +
    		"\tPartyRoleId from " +
    		"\tdbo_PartyRole where " +
    		"\tPartyRoleTypeId = @PartyRoleTypeId";
    
    private static final String SelectPartyRoleIdQuery = "select PartyId from " +
    		"dbo_PartyRole where PartyRoleId = @PartyRoleId";
    
    /**
     * Reads the stored Name column, which holds the value getPartyRoleName(PartyRole) produced
     * when the role was last saved.
     */
    private static final String SelectPartyRoleNameQuery = "select " +
    		"\tName from " +
    		"\tdbo_PartyRole where " +
    		"\tPartyRoleId = @Id";
    
    private static final String SelectPartyRoleSalesChannelsQuery = "select sca.SalesChannelId, sc.Name " +
    		"from dbo_SalesChannelAvailability sca " +
    		"inner join dbo_SalesChannel sc " +
    		"on sc.SalesChannelId = sca.SalesChannelId " +
    		"where sca.EntityId = 33 and sca.EntityElementId = @PartyRoleId";
    
    private static final String InsertQuery =
    	"insert into " +
    	"\tdbo_PartyRole (" +
    	"\t\tPartyRoleId, " +
    	"\t\tPartyRoleTypeId, " +
    	"\t\tPartyId, " +
    	"\t\tSupervisorPartyRoleId, " +
    	"\t\tStatusId, " +
    	"\t\tName," + 
    	"\t\tShortName, " +
    	"\t\tAddress, " +
    	"\t\tPrimaryAddressGeoCity, " +
    	"\t\tPrimaryAddressGeoStreet, " +
    	"\t\tPrimaryAddressGeoHouseNumber, " +
    	"\t\tPrimaryAddressGeoPostalCode, " +
    	"\t\tPrimaryAddressWebPage, " +
    	"\t\tPrimaryAddressTelecom, " +
    	"\t\tPrimaryAddressEmail," +
    	"       PrimaryAddressGeoCounty, " + 
    	"       PrimaryAddressGeoSubprovince, " + 
    	"       PrimaryAddressGeoProvince, " + 
    	"       PrimaryAddressGeoCountry, " + 
    	"\t\tExternalNumber) " +

    	"values " +
    	"\t(@RoleId, " +
    	"\t\t@RoleTypeId, " +
    	"\t\t@Id, " +
    	"\t\t@SupervisorPartyRoleId, " +
    	"\t\t@StatusId, " +
    	"\t\t@Name," + 
    	"\t\t@ShortName, " +
    	"\t\t@Address, " +
    	"\t\t@PrimaryAddressGeoCity, " +
    	"\t\t@PrimaryAddressGeoStreet, " +
    	"\t\t@PrimaryAddressGeoHouseNumber, " +
    	"\t\t@PrimaryAddressGeoPostalCode, " +
    	"\t\t@PrimaryAddressWebPage, " +
    	"\t\t@PrimaryAddressTelecom, " +
    	"\t\t@PrimaryAddressEmail, " + 
    	"       @PrimaryAddressGeoCounty, " + 
    	"       @PrimaryAddressGeoSubprovince, " +
    	"       @PrimaryAddressGeoProvince, " +
    	"       @PrimaryAddressGeoCountry, " +
    	"\t\t@ExternalNumber)";
    
    private static final String UpdateQuery = 
    	"update " +
    	"\tdbo_PartyRole set " +
    	"\tPartyRoleTypeId = @RoleTypeId, " +
    	"\tPartyId = @Id, " +
    	"\tStatusId = @StatusId, " +
    	"\tName = @Name," + 
    	"\tShortName = @ShortName, " +
    	"\tAddress = @Address, " +
    	"\tPrimaryAddressGeoCity =  @PrimaryAddressGeoCity, " +
    	"\tPrimaryAddressGeoStreet =  @PrimaryAddressGeoStreet, " +
    	"\tPrimaryAddressGeoHouseNumber =  @PrimaryAddressGeoHouseNumber, " +
    	"\tPrimaryAddressGeoPostalCode =  @PrimaryAddressGeoPostalCode, " +
    	"\tPrimaryAddressWebPage =  @PrimaryAddressWebPage, " +
    	"\tPrimaryAddressTelecom =  @PrimaryAddressTelecom, " +
    	"\tPrimaryAddressEmail =  @PrimaryAddressEmail, " + 
    	"   PrimaryAddressGeoCounty = @PrimaryAddressGeoCounty, " +
    	"   PrimaryAddressGeoSubprovince = @PrimaryAddressGeoSubprovince, " +
    	"   PrimaryAddressGeoProvince = @PrimaryAddressGeoProvince, " +
    	"   PrimaryAddressGeoCountry = @PrimaryAddressGeoCountry, " +
    	"   SupervisorPartyRoleId = @SupervisorPartyRoleId,  " +
    	" ExternalNumber = @ExternalNumber" +
    	" where " +
    	"\tPartyRoleId = @RoleId";

    /**
     * Removes only the role row. deleteEntity then hands the party part to the base class.
     */
    private static final String DeleteQuery =
    	"delete from dbo_PartyRole where " +
    	"PartyRoleId = @RoleId";
    
    /**
     * Matches constraints where the first role type is on the supplier side. It labels rows with
     * the client-side name and a Value of 1. The text ends right after its last condition so that
     * insertOrUpdateUserRelationship can append further "and" filters.
     */
    private static final String SelectRelationshipSupplierQuery = 
    	"select \n" +
        "prsc.PartyRelationshipTypeId as PartyRelationshipTypeId, prst.ClientSideName as PartyRelationshipType, 1 as Value \n" +
    	"from \n" +
    	"dbo_PartyRelationshipConstraint prsc \n" +
    	"inner join dbo_PartyRelationshipType prst  on prst.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId \n" +
    	"where \n" +
    	"prsc.ClientRoleTypeId = @SecondRoleTypeId \n" +
    	"and prsc.SupplierRoleTypeId = @FirstRoleTypeId \n";
    
    /**
     * Mirror of the supplier query with the role types swapped. Rows carry the supplier-side name
     * and a Value of 0. In the combined statement this half comes first, joined to the other with
     * union all.
     */
    private static final String SelectRelationshipClientQuery = 
        	"select \n" +
            "prsc.PartyRelationshipTypeId as PartyRelationshipTypeId, prst.SupplierSideName as PartyRelationshipType, 0 as Value \n" +
        	"from \n" +
        	"dbo_PartyRelationshipConstraint prsc \n" +
        	"inner join dbo_PartyRelationshipType prst  on prst.PartyRelationshipTypeId = prsc.PartyRelationshipTypeId \n" +
        	"where \n" +
        	"prsc.ClientRoleTypeId = @FirstRoleTypeId \n" +
        	"and prsc.SupplierRoleTypeId = @SecondRoleTypeId \n";
  
    /**
     * Null until getAttributeValueRepository first fetches one from RepositoryFactory or the
     * setter stores one. After that, every attribute read and write in this class goes through
     * this instance.
     */
    private AttributeValueRepository _attributeValueRepository;
    
    public PartyRoleRepository(RepositoryIdentity identity) throws Exception
    {
    	super(identity);
    }

	/**
	 * additionalElementId is ignored. The id is wrapped under the key "Id", which is the only key
	 * find(EntityIdentity) reads.
	 */
	@Override
	public EntityElement find(Integer id, Integer additionalElementId) throws Exception 
	{
		EntityIdentity entityIdentity = new EntityIdentity();
		entityIdentity.addValue("Id", id);
		
		return this.find(entityIdentity);
	}
    
    /**
     * Zwraca obiekt PartyRole na podstawie przekazanego identyfikatora
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
    	// Stays null when no row matches, so an unknown id gives the caller null rather than an
    	// exception.
    	PartyRole entity = null;
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        // Only the "Id" key of the identity is used; any other keys it carries have no effect on
        // the query.
        DbParameterSingleValue identifier = this.createParameter("@Id", DbType.Integer, entityIdentity.getKeys().get("Id"));
        parameterList.add(identifier);
        
         
        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);
        
        IDataReader reader = this._connector.executeReader(query);
        // At most one row is read, since PartyRoleId selects a single role.
        if(reader.nextResult() == true)
        {
        	int partyRoleIdIdx = reader.getOrdinal("PartyRoleId");
        	int partyRoleTypeIdIdx = reader.getOrdinal("PartyRoleTypeId");
        	int partyIdIdx = reader.getOrdinal("PartyId");
        	int supervisorPartyRoleIdIdx = reader.getOrdinal("SupervisorPartyRoleId");
        	int statusIdIdx = reader.getOrdinal("StatusId");
        	int nameIdx = reader.getOrdinal("Name");
        	int shortNameIdx =reader.getOrdinal("ShortName");
        	int addressIdx = reader.getOrdinal("Address");
        	int isHistoricalIdx = reader.getOrdinal("IsHistorical");
        	int externalNumberIdx = reader.getOrdinal("ExternalNumber");
        	
        	int partyRoleId = reader.getInt32(partyRoleIdIdx);
        	int partyRoleTypeId = reader.getInt32(partyRoleTypeIdIdx);
        	int partyId = reader.getInt32(partyIdIdx);
        	int statusId = reader.getInt32(statusIdIdx);
        	// SupervisorPartyRoleId may be absent, so the nullable getter yields an Integer that
        	// can be null. The id, type, party and status columns are read as plain ints.
        	Integer supervisorPartyRoleId = reader.getNInt32(supervisorPartyRoleIdIdx);
        	String name = reader.getNString(nameIdx);
        	String shortName = reader.getNString(shortNameIdx);
        	String address = reader.getNString(addressIdx);
        	
        	// A null and a stored 0 both give false. Any other value, for example 1, gives true.
        	boolean isHistorical = !reader.isDBNull(isHistoricalIdx) && reader.getInt32(isHistoricalIdx) != 0; //Pole IsHistorical może mieć wartość null
        	
        	String externalNumber = reader.getNString(externalNumberIdx);
        	
        	// Turns the type id from the row into the PartyRoleType object that the entity
        	// constructor expects.
        	PartyRoleType partyRoleType = PartyRoleType.find(partyRoleTypeId);
        	
        	// createEntity is protected so that a subclass can build a subtype from the same row
        	// values without repeating this read.
        	entity = createEntity(partyRoleId, partyId, statusId, supervisorPartyRoleId, name, shortName, address, partyRoleType, isHistorical, externalNumber);
        	
        	EntityIdentity partyIdentity = new EntityIdentity("PartyId", partyId); 

        	// The state is forced to Unchanged both before and after the party fill and the
        	// setters below. Whatever those calls do to the state in between, the entity is
        	// returned as Unchanged.
        	entity.setState(EntityState.Unchanged);
        	
            this.fillPartyEntity(partyIdentity, entity);
            
            // Set again after fillPartyEntity, so the value read from the role row is what the
            // entity holds afterwards.
            entity.setExternalNumber(externalNumber);

            // The two lists run in parallel: index i of the ids belongs with index i of the names.
            // Both are empty when the role has no channels.
            Pair<List<Integer>, List<String>> salesChannels = this.createSalesChannelIds(partyRoleId);
            entity.setSalesChannelIds(salesChannels.first);
            entity.setSalesChannelNames(salesChannels.second);
            
            entity.setState(EntityState.Unchanged);
        }
        
        // Closed whether or not a row was found, before the entity or null is returned.
        reader.close();
        
        return entity;
    }
    
    /**
     * Saves a party role and everything attached to it inside one transaction, in this order:
     * identifiers, party data, owners, address coordinates (after the role row for a new role),
     * the role row, attributes and targets.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
    	// Every step below runs between this begin and the commit. Any exception rolls the
    	// connector back and is rethrown unchanged.
    	try
    	{
    		this._connector.beginTransaction();
    		// The state is captured before the sub-saves, because super.modify and the owner step
    		// work on the same item and can change what it reports.
    		EntityState state = item.getState();
    	    	
    	    PartyRole partyRole = (PartyRole)item;
    	    
    	    int id = partyRole.getId();
    	    
    	    //Jeżeli mamy przypisane id 0, to wyciągamy nowe id
    	    if(id == 0)
    	    {
    	    	// The new id is not stored on the entity here. Until insertEntity calls setId,
    	    	// partyRole.getId() still returns 0, which is why the id is passed explicitly to
    	    	// the identifier, owner and insert steps.
    	    	TablePool pool =  new TablePoolRepository(null).getNextUniqueId(PartyRoleRepository.TableName);
    	    	id = pool.getTableUniqueId();
    	    }
    	 
    	    // Assigns the role id to the identifiers before the party-level save runs, so they
    	    // already carry the id when that save handles them.
    	    this.modifyRegisteredIdentifiers(partyRole, id);
    	    super.modify(item);
    	    this.modifyPartyRoleOwners(partyRole, id);

    	    // If the role itself started Unchanged, the state it reports after the party and owner
    	    // steps decides what happens next. For example, a role that started Unchanged but
    	    // reports Changed after super.modify goes through updateEntity.
    	    if (state == EntityState.Unchanged)
            {
                state = item.getState();
            }
    	    
    	    // For an existing role, coordinates are saved before the row is written. A new role
    	    // waits until after insertEntity, because saveGeoLog stamps the log with
    	    // partyRole.getId(), which is 0 until the insert sets the real id.
    	    if (state != EntityState.New)
    	    {
    	        this.modifyAddresDetails(partyRole);
    	    }
            
    	    switch (state)
            {
                case New:
                    item = this.insertEntity(partyRole, id);
                    this.modifyAddresDetails(partyRole);
                    break;
             
                case Deleted:
                    // deleteEntity returns null. item is therefore null after this branch, and
                    // modify returns null for a delete.
                    item = this.deleteEntity(partyRole);
                    break;
                    
                case Changed:
             	   	item = this.updateEntity(partyRole);
             	   	break;
                    
                case Unchanged:
                    break;
                default:
                    // Any state other than the four handled above aborts the save, and the catch
                    // below rolls everything back.
                    throw new LibraryException(
                        Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                        "Nieobs\u0142ugiwany stan encji.",
                        ContextType.Error));
            }

    	    // These calls take partyRole rather than item, so they still have the entity when the
    	    // delete branch has set item to null. For a new role they see the id set by
    	    // insertEntity.
    	    this.modifyAttributes(partyRole);
    	    this.updateTargetsIfNeeded(partyRole);
    	    // item is null only after the delete branch.
    	    if (item != null)
    	    {
    	        item.setState(EntityState.Unchanged);
    	    }
    	    this._connector.commitTransaction();
    	    
    	    return item;
    	}
    	catch(Exception ex)
    	{
    		// Undoes every write made in this transaction, including those from the nested
    		// begin/commit pairs, before the original exception propagates.
    		this._connector.rollbackTransaction();
    		throw ex;
    	}
    }
    
    /**
     * Builds a geolocation log from one coordinate: status Ok, no address id, tied to the current
     * user and to the role's current id. It persists the log, then passes it to the coordinates
     * repository, whose returned id the caller uses as the coordinate id.
     */
    private int saveGeoLog(PartyRole partyRole, Integer userPartyRoleId, Coordinate coordinates,
			CoordinatesRepository coordinatesRepository) throws Exception
	{
		GeolocationLog log = new GeolocationLog();
		
		log.setUserPartyRoleId(userPartyRoleId);
		// The coordinate's time value is wrapped in the application's Date type for the log.
		log.setDate(new Date(coordinates.getTime()));
        log.setLatitude(coordinates.getLatitude());
        log.setLongitude(coordinates.getLongitude());
        log.setRatio(coordinates.getRatio());
        log.setGeolocationStatus(GeolocationStatus.Ok);
        log.setAddressId(null);
        log.setPartyRoleId(partyRole.getId());
        
        log.persist();
        
		return coordinatesRepository.insertOrReplaceCooridinates(log, false);
	}
    
    /**
     * Only addresses that are non-null and carry coordinates are touched; the others are left
     * exactly as they were. One CoordinatesRepository instance is shared across the whole loop.
     */
    private void modifyAddresDetails(PartyRole partyRole) throws Exception
    {
    	// The user id is read once and stamped on every log written during this call.
    	Integer userPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
    	
    	CoordinatesRepository coordinatesRepository = new CoordinatesRepository();
    	
    	for (GeographicAddress geographicAddress : partyRole.getGeographicAddresses())
    	{	
    		if (geographicAddress != null)
    		{
    			Coordinate coordinates = geographicAddress.getCoordinates();
    			
    			if (coordinates != null)
    			{
    				int coordinateId = this.saveGeoLog(partyRole, userPartyRoleId, coordinates, coordinatesRepository);
    				
    				// The returned id is written to both the coordinate object and the address,
    				// then the address is persisted so that the stored address points at the
    				// coordinates just saved.
    				coordinates.setId(coordinateId);
    				geographicAddress.setCoordinatesId(coordinateId);
    				
    				geographicAddress.persist();
    			}
    		}
    	}
    }
    
    /**
     * Overridable factory used by find. Its parameter order differs from the constructor's: the
     * type comes last here but second in the constructor, and statusId moves after
     * supervisorPartyRoleId. Check the order when changing either signature.
     */
    protected PartyRole createEntity(int partyRoleId, int partyId, int statusId, Integer supervisorPartyRoleId, 
    		String name, String shortName, String address, PartyRoleType partyRoleType, boolean isHistorical, String externalNumber) throws Exception
    {
    	PartyRole entity = new PartyRole(partyRoleId, partyRoleType, partyId, supervisorPartyRoleId, statusId, name, shortName, address, isHistorical, externalNumber);
    	
    	return entity;
    }
    
    protected String getSalesChannelCollectionQuery()
    {
    	return PartyRoleRepository.SelectPartyRoleSalesChannelsQuery;
    }
    
    /**
     * Requests a recalculation every time a role is saved; nothing in this method checks whether
     * one is needed. The role id is passed both as the entity element id and as the client id, so
     * a role with id 57 sends 57 in both places. The entity id comes from the role's entity, and
     * the last argument is null.
     */
    protected void updateTargetsIfNeeded(@NonNull PartyRole partyRole) throws Exception
    {
    	//W parametrach do przeliczenia przekazujemy: clientPartyRoleId, roleUserId
    	Integer clientPartyRoleId = partyRole.getId();
    	Integer entityId = partyRole.getEntity().getId();
    	Integer entityElementId = clientPartyRoleId; 
    	Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
    	
    	TargetCalculationManager.getInstance().
    		recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, null);
    }
    
    private List<DbParameter> createParams(PartyRole item, int id) throws Exception
    {
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	DbParameterSingleValue identifier = this.createParameter("@RoleId", DbType.Integer, id);
    	parameterList.add(identifier);

    	DbParameterSingleValue roleTypeId = this.createParameter("@RoleTypeId", DbType.Integer, item.getPartyRoleType().getId());
    	parameterList.add(roleTypeId);

    	DbParameterSingleValue partyId = this.createParameter("@Id", DbType.Integer, item.getPartyId());
    	parameterList.add(partyId);
    	
    	DbParameterSingleValue partyRoleStatusId = this.createParameter("@StatusId", DbType.Integer, item.getStatusId());
    	parameterList.add(partyRoleStatusId);
    	
    	// Uses the private PartyRole overload, which applies the app-parameter rule for
    	// organizations. Do not confuse it with the public overload that reads the stored column.
    	String partyRoleName = this.getPartyRoleName(item); 
    	DbParameterSingleValue partyRoleNameId = this.createParameter("@Name", DbType.Text, partyRoleName);
    	parameterList.add(partyRoleNameId);
    	
    	String partyRoleShortName = this.getPartyRoleShortName(item);
    	DbParameterSingleValue partyRoleShortNameId = this.createParameter("@ShortName", DbType.Text, partyRoleShortName);
    	parameterList.add(partyRoleShortNameId);
    	
    	String partyRoleAddress = this.getPartyRoleAddress(item);
    	DbParameterSingleValue addressId = this.createParameter("@Address", DbType.Text, partyRoleAddress);
    	parameterList.add(addressId);
    	
    	String partyRoleAddressGeoCity = this.getPrimaryAddressGeoCity(item);
    	DbParameterSingleValue addressGeoCityId = this.createParameter("@PrimaryAddressGeoCity", DbType.Text, partyRoleAddressGeoCity);
    	parameterList.add(addressGeoCityId);

    	String partyRoleAddressGeoStreet = this.getPrimaryAddressGeoStreet(item);
    	DbParameterSingleValue addressGeoStreetId = this.createParameter("@PrimaryAddressGeoStreet", DbType.Text, partyRoleAddressGeoStreet);
    	parameterList.add(addressGeoStreetId);

    	String partyRoleAddressGeoHouseNumber = this.getPrimaryAddressGeoHouseNumber(item);
    	DbParameterSingleValue addressGeoHouseNumberId = this.createParameter("@PrimaryAddressGeoHouseNumber", DbType.Text, partyRoleAddressGeoHouseNumber);
    	parameterList.add(addressGeoHouseNumberId);

    	String partyRoleAddressGeoPostaCode = this.getPrimaryAddressGeoPostalCode(item);
    	DbParameterSingleValue addressGeoPostaCodeId = this.createParameter("@PrimaryAddressGeoPostalCode", DbType.Text, partyRoleAddressGeoPostaCode);
    	parameterList.add(addressGeoPostaCodeId);
    	
    	String partyRoleAddressGeoCounty = this.getPrimaryAddressGeoCounty(item); 
    	DbParameterSingleValue addressGeoCountyId = this.createParameter("@PrimaryAddressGeoCounty", DbType.Text, partyRoleAddressGeoCounty);
    	parameterList.add(addressGeoCountyId);
    	
    	String partyRoleAddressGeoSubprovince = this.getPrimaryAddressGeoSubprovince(item); 
    	DbParameterSingleValue addressGeoSubprovinceId = this.createParameter("@PrimaryAddressGeoSubprovince", DbType.Text, partyRoleAddressGeoSubprovince);
    	parameterList.add(addressGeoSubprovinceId);
    	
    	String partyRoleAddressGeoProvince = this.getPrimaryAddressGeoProvince(item); 
    	DbParameterSingleValue addressGeoProvinceId = this.createParameter("@PrimaryAddressGeoProvince", DbType.Text, partyRoleAddressGeoProvince);
    	parameterList.add(addressGeoProvinceId);
    	
    	String partyRoleAddressGeoCountry = this.getPrimaryAddressGeoCountry(item); 
    	DbParameterSingleValue addressGeoCountryId = this.createParameter("@PrimaryAddressGeoCountry", DbType.Text, partyRoleAddressGeoCountry);
    	parameterList.add(addressGeoCountryId);
    	
    	String partyRoleAddressWebPage = this.getPrimaryAddressWebPage(item);
    	DbParameterSingleValue addressWebPageId = this.createParameter("@PrimaryAddressWebPage", DbType.Text, partyRoleAddressWebPage);
    	parameterList.add(addressWebPageId);

    	String partyRoleAddressTelecom = this.getPrimaryAddressTelecom(item);
    	DbParameterSingleValue addressTelecomId = this.createParameter("@PrimaryAddressTelecom", DbType.Text, partyRoleAddressTelecom);
    	parameterList.add(addressTelecomId);
    	
    	String partyRoleAddressEmail = this.getPrimaryAddressEmail(item);
    	DbParameterSingleValue addressEmailId = this.createParameter("@PrimaryAddressEmail", DbType.Text, partyRoleAddressEmail);
    	parameterList.add(addressEmailId);

    	// May be null when the role has no supervisor. The update writes it as well, so clearing
    	// the supervisor on the entity clears the column.
    	DbParameterSingleValue supervisorPartyRoleId = this.createParameter("@SupervisorPartyRoleId", DbType.Integer, item.getSupervisorPartyRoleId());
    	parameterList.add(supervisorPartyRoleId);

    	DbParameterSingleValue externalNumber = this.createParameter("@ExternalNumber", DbType.Text, item.getExternalNumber());
    	parameterList.add(externalNumber);

    	return parameterList;
    }
    
    private List<DbParameter> createParams(int id)
    {
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	DbParameterSingleValue identifier = this.createParameter("@Id", DbType.Integer, id);
    	parameterList.add(identifier);

    	return parameterList;
    }
    
    /**
     * Collects every channel row for the role into two parallel lists, one of ids and one of
     * names. Both lists are empty when no rows match.
     */
    private Pair<List<Integer>,List<String>> createSalesChannelIds(int partyRoleId) throws Exception
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue identifier = this.createParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        parameterList.add(identifier);

        query.setQueryTemplate(this.getSalesChannelCollectionQuery());
        query.setParameterList(parameterList);
        
        List<Integer> ids = new ArrayList<Integer>();
        
        List<String> names = new ArrayList<String>();
        
        // This read uses the connector from DataBaseManager's shared DbManager rather than
        // this._connector.
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DbManager dbManager = dataBaseManager.getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);

        // Ordinals are resolved once, before the first row, and reused for every row in the loop.
        int salesChannelIdOrdinal = reader.getOrdinal("SalesChannelId");
        int nameOrdinal = reader.getOrdinal("Name");
        
        Integer salesChannelId;
        String name;
        
        while (reader.nextResult() == true)
        {
            salesChannelId = reader.getInt32(salesChannelIdOrdinal);
            name = reader.getString(nameOrdinal);
            
            ids.add(salesChannelId);
            names.add(name);
        }

        reader.close();

        return new Pair<List<Integer>,List<String>>(ids, names);
    }
    
    /**
     * Deletes the role row first and then the base-class party data. The null return is what makes
     * modify skip its final state reset and return null.
     */
    private PartyRole deleteEntity(PartyRole item) throws Exception
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue identifier = this.createParameter("@RoleId", DbType.Integer, item.getId());
        parameterList.add(identifier);     

        query.setParameterList(parameterList);
        
 		query.setQueryTemplate(PartyRoleRepository.DeleteQuery);
 		this._connector.executeNonQuery(query);
 		
 		super.deleteEntity(item); 
 		
 		return null;
    }
    
    /**
     * Asks for the role's non-photo attribute values. The call differs from findPhotoAttributes
     * only in the seventh argument, false here and true there. The last flag tells the repository
     * whether the role is still New.
     */
    private Map<Integer, AttributeValue> findAttributes(int partyRoleId, int partyRoleTypeId, PartyRole entity) throws Exception
    {
    	AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
    	
    	boolean isNewEntity = entity.getState() == EntityState.New;
    	
    	Map<Integer, AttributeValue> attributeValueList = attributeValueRepository
				.findList(entity, EntityType.PartyRoleType.getValue(), partyRoleTypeId,
						EntityType.PartyRole.getValue(), partyRoleId, false, false, isNewEntity);
    	
    	return attributeValueList;
    }
    
    /**
     * Loads the photo-side attribute values. Each photo or photo-collection value gets its own
     * copy of a shared PhotoHistoryContext, with its attribute id filled in. Binary and HTML
     * values get no context. An empty map is returned as is, without building any context.
     */
    private Map<Integer, AttributeValue> findPhotoAttributes(int partyRoleId, int partyRoleTypeId, PartyRole entity) throws Exception
    {
    	AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
    	
    	boolean isNewEntity = entity.getState() == EntityState.New;
    	
    	Map<Integer, AttributeValue> attributeValueList = attributeValueRepository
    			.findList(entity, EntityType.PartyRoleType.getValue(), partyRoleTypeId,
						EntityType.PartyRole.getValue(), partyRoleId, false, true, isNewEntity);

    	if(!attributeValueList.isEmpty())
    	{
	    	Collection<AttributeValue> values = attributeValueList.values();
	    	
	    	Iterator<AttributeValue> iterator = values.iterator();
	    	
	    	// The base context is built once from the role's entity id, its role id, the PartyRole
	    	// context type and the party type id. Each value below then receives a copy of it.
	    	PhotoHistoryContext photoHistoryContext = new PhotoHistoryContext(entity.getEntity().getId(), entity.getId(),
					null, PhotoHistoryContextType.PartyRole.getValue(), entity.getPartyTypeId(), null, true, null, null);
	    	
	    	while(iterator.hasNext())
	    	{
	    		AttributeValue next = iterator.next();
	    		
	    		if(next instanceof AttributePhotoCollectionValue)
	    		{
	    			AttributePhotoCollectionValue binaryValue = (AttributePhotoCollectionValue) next;
	    			
	    			// Each value gets its own copy, so setting this attribute id does not change
	    			// the context held by any other value.
	    			PhotoHistoryContext historyContext = photoHistoryContext.copy();
	    			historyContext.setAttributeId(next.getAttributeId());
	    			binaryValue.setPhotoHistoryContext(historyContext);
	    		}
	    		
	    		else if(next instanceof AttributePhotoValue)
	    		{
	    			AttributePhotoValue photoValue = (AttributePhotoValue) next;
	    			
	    			PhotoHistoryContext historyContext = photoHistoryContext.copy();
	    			historyContext.setAttributeId(next.getAttributeId());
	    			photoValue.setPhotoHistoryContext(historyContext);
	    		}
	    	}
	    	
	    	return attributeValueList;
    	}
    	
    	else
    	{
    		return attributeValueList;
    	}
    }
    
    /**
     * Fetched lazily from RepositoryFactory by the AttributeValue entity type and cast, then
     * cached in the field for every later call.
     */
    private AttributeValueRepository getAttributeValueRepository() throws Exception
    {
    	if(_attributeValueRepository == null)
    	{
    		_attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
    	}
    	
    	return _attributeValueRepository;
    }
    
    /**
     * The instance stored here replaces the cached one for every later attribute call. Storing
     * null makes the next getter call fetch a fresh one from the factory.
     */
    public void setAttributeValueRepository(AttributeValueRepository attributeValueRepository)
    {
    	_attributeValueRepository = attributeValueRepository;
    }
    
    /**
     * Reads the app parameter with id 26 and returns its value as an Integer, or null. Null is
     * returned when the lookup throws (the exception goes to ExceptionHandler and is swallowed),
     * when no parameter is returned, or when its value is null. A value that is not an integer
     * makes parseInt throw NumberFormatException out of this method.
     */
    private Integer getNameTypeParameterValue()
    {
    	Integer result = null;
    	
    	IAppParameterValue appParamValue = null;
    	
    	try
    	{
    		appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(26);
    	}
    	catch (Exception e)
    	{
    		ExceptionHandler.handleException(e);
    	}
    	
    	if (appParamValue != null)
    	{
    		String value = appParamValue.getValue();
    		
    		if(value != null)
    			result = Integer.parseInt(value);
    	}
    	
    	return result;
    }
    
    /**
     * Returns the formatted text of the default geographic address, or null when the role has
     * none. The result fills the Address column.
     */
    private String getPartyRoleAddress(PartyRole item)
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getFormatedAddress();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * A person always uses its default person name. For an organization, the app parameter
     * decides: null or NameType.Name gives the default organization name, and NameType.ShortName
     * gives the default short name. Any other value leaves name null, so an empty string is
     * stored. For example, a parameter value of "-2924" selects the short name.
     */
    private String getPartyRoleName(PartyRole item)
    {
    	Name name = null;
    	
    	boolean isPerson = item.isPerson();
    	// The parameter is read even for a person, although only the organization branch uses it.
    	Integer paramValue = this.getNameTypeParameterValue();
    	if(isPerson)
    	{
    		name = item.getDefaultPersonName();	  
    	}
    	else
    	{
    		if(paramValue == null)
    		{
    			name = item.getDefaultOrganizationName();
    		}
    		else
    		{
    			// The Integer is unboxed for this comparison, so values are compared rather than
    			// references. paramValue is known to be non-null on this branch.
    			if(paramValue == NameType.Name)
    			{
    				name = item.getDefaultOrganizationName();
    			}
    			else if(paramValue == NameType.ShortName)
    			{
    				name = item.getDefaultOrganizationShortName();
    			}
    		}
    	}
    	
    	// Stores an empty string instead of null when no name resolves, so the Name column
    	// receives "" for a role without a usable name.
    	return name != null ? name.getName() : "";
    }
    
    /**
     * When no default name resolves, an empty string is written, as in getPartyRoleName.
     */
    private String getPartyRoleShortName(PartyRole item)
    {
    	Name name;
    	
    	// A person gets the same default person name that getPartyRoleName uses, so Name and
    	// ShortName match. An organization always takes its default short name here, whatever the
    	// app parameter says.
    	boolean isPerson = item.isPerson();
    	if(isPerson)
    	{
    		name = item.getDefaultPersonName();	  
    	}
    	else
    	{
    		name = item.getDefaultOrganizationShortName();
    	}
    	
    	String result = name != null ? name.getName() : "";
    	return result;
    }
    
    /**
     * Fills PrimaryAddressEmail from the default email address, or null when the role has none.
     */
    private String getPrimaryAddressEmail(PartyRole item)
    {
    	EmailAddress address = item.getDefaultEmailAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getEmail();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Like each geographic getter below, this reads the default geographic address and returns
     * null when there is none. All eight geographic columns become NULL together.
     */
    private String getPrimaryAddressGeoCity(PartyRole item)
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getCity();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Returns the country name, not an id, for the PrimaryAddressGeoCountry column.
     */
    private String getPrimaryAddressGeoCountry(PartyRole item) throws Exception
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getCountryName();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Returns the county name for PrimaryAddressGeoCounty, or null without a default address.
     */
    private String getPrimaryAddressGeoCounty(PartyRole item) throws Exception
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getCountyName();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    private String getPrimaryAddressGeoHouseNumber(PartyRole item)
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getHouseNumber();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    private String getPrimaryAddressGeoPostalCode(PartyRole item)
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getPostalCode();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Returns the province name for PrimaryAddressGeoProvince, or null without a default address.
     */
    private String getPrimaryAddressGeoProvince(PartyRole item) throws Exception
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getProvinceName();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    private String getPrimaryAddressGeoStreet(PartyRole item)
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getStreet();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Returns the subprovince name for PrimaryAddressGeoSubprovince, or null without a default
     * address.
     */
    private String getPrimaryAddressGeoSubprovince(PartyRole item) throws Exception
    {
    	GeographicAddress address = item.getDefaultGeographicAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getSubprovinceName();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Fills PrimaryAddressTelecom with the default telecom number, or null when the role has none.
     */
    private String getPrimaryAddressTelecom(PartyRole item)
    {
    	TelecomAddress address = item.getDefaultTelecomAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getNumber();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
    
    /**
     * Fills PrimaryAddressWebPage with the default web address URL, or null when the role has
     * none.
     */
    private String getPrimaryAddressWebPage(PartyRole item)
    {
    	WebAddress address = item.getDefaultWebAddress();
        
    	String result;
    	if(address != null)
        {
        	result = address.getUrl();
        }
        else
        {   
        	result = null;
        }
    	
    	return result;
    }
   
    /**
     * Runs the insert, the relationship to the current user and the first status log as one
     * begin/commit pair on the connector modify has already begun. An exception here is rolled
     * back and rethrown, and modify's own catch then rolls back again.
     */
    private PartyRole insertEntity(PartyRole item, int id) throws Exception
    {
    	try
    	{
    		this._connector.beginTransaction();
    		
    		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    		
    		query.setQueryTemplate(PartyRoleRepository.InsertQuery);
    		
    		// The current user id is used twice: as the second party role of the relationship and
    		// as the author of the status log.
    		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
    		
	        List<DbParameter> parameterList = this.createParams(item, id);
	
	        query.setParameterList(parameterList);
	
	        this._connector.executeNonQuery(query);
	        
	        // The real id is set only after the row has been written. The coordinate, attribute
	        // and target steps in modify then read this id from the entity.
	        item.setId(id);
	        
	        //11 - typ roli zalogowanego użytkownika
	        this.insertOrUpdateUserRelationship(id, item.getPartyRoleTypeId(), userId, 11, PartyRelationshipStereotype.Service, null);
	        
	        item.setState(EntityState.Unchanged);
	        
	        //Logowanie zmiany statusu
	        Date date = new zallatia.common.Date();
	        // A new role has no earlier status, so the log records null as the previous status and
	        // the current status as the new one, stamped with the current time.
	        Integer statusId = item.getStatusId();
	        PartyRoleStatusLog statusLog = new PartyRoleStatusLog(id, date, userId, null, statusId, null);
	        PartyRoleStatusLogRepository logRepository = new PartyRoleStatusLogRepository();
	        logRepository.InsertEntity(statusLog);
	        
	        this._connector.commitTransaction();
	        
	        return item;
    	}
    	catch(Exception ex)
    	{
    		this._connector.rollbackTransaction();
    		throw ex;
    	}
    }
    
    /**
     * Looks up a relationship type allowed between two role types, then creates a relationship
     * between the two roles. The lookup unions the client-side and supplier-side constraint
     * queries, optionally narrowed by stereotype and by type id. Only the first row read is used,
     * and the statement has no ordering clause. When no constraint matches, nothing is written.
     */
    public void insertOrUpdateUserRelationship(int firstPartyRoleId, int firstRoleTypeId, int secondPartyRoleId, int secondRoleTypeId, PartyRelationshipStereotype partyRelationshipStereotype, Integer partyRelationshipTypeId) throws Exception
    {
	    try
	    {
	    	this._connector.beginTransaction();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			// Example: first role type 5 and second role type 11. The client half then matches
			// constraints with ClientRoleTypeId 5 and SupplierRoleTypeId 11, and the supplier half
			// matches the reverse.
			query.addSingleParameter("@FirstRoleTypeId", DbType.Integer, firstRoleTypeId);
			query.addSingleParameter("@SecondRoleTypeId", DbType.Integer, secondRoleTypeId);
	
			StringBuilder stringBuilder = new StringBuilder(PartyRoleRepository.SelectRelationshipClientQuery);
			if(partyRelationshipStereotype != null)
			{
				stringBuilder.append("and prst.PartyRelationshipStereotypeId = @PartyRelationshipStereotypeId ");
				stringBuilder.append("\n");     
				// Registered once here, but referenced by the filter text appended to both halves
				// of the union; the second block adds the same text without adding the parameter
				// again.
				query.addSingleParameter("@PartyRelationshipStereotypeId", DbType.Integer, partyRelationshipStereotype.getValue());
			}
	
			if(partyRelationshipTypeId != null)
			{
				stringBuilder.append("and prst.PartyRelationshipTypeId = @PartyRelationshipTypeId ");
				stringBuilder.append("\n");
				query.addSingleParameter("@PartyRelationshipTypeId", DbType.Integer, partyRelationshipTypeId);
			}
	
			// The leading "and" filters depend on each base query ending right after its last
			// condition, which is why this separator comes only after the optional filters of the
			// first half.
			stringBuilder.append("union all ");
			stringBuilder.append("\n");
			stringBuilder.append(PartyRoleRepository.SelectRelationshipSupplierQuery);
			
			if(partyRelationshipStereotype != null)
			{
				stringBuilder.append("and prst.PartyRelationshipStereotypeId = @PartyRelationshipStereotypeId ");
				stringBuilder.append("\n");
			}
			
			if(partyRelationshipTypeId != null)
			{
				stringBuilder.append("and prst.PartyRelationshipTypeId = @PartyRelationshipTypeId ");
				stringBuilder.append("\n");
			}
	        
			PartyRelationship partyRelationship = null;
			Integer relationshipTypeId = null;
			
			query.setQueryTemplate(stringBuilder.toString());
			IDataReader reader = this._connector.executeReader(query);
			// Value from the matching half becomes the relationship direction: 0 when the row
			// comes from the client-side query, 1 when it comes from the supplier-side query.
			if (reader.read() == true)
	    	{
				int valueIdx = reader.getOrdinal("Value");
				int partyRelationshipTypeIdIdx = reader.getOrdinal("PartyRelationshipTypeId");
				
				int direction = reader.getInt32(valueIdx);
				relationshipTypeId = reader.getInt32(partyRelationshipTypeIdIdx);
				
				//Tworzymy encję PartyRelationship
				partyRelationship = new PartyRelationship();
				partyRelationship.setDirection(direction);
	        	partyRelationship.setSecondPartyRoleId(secondPartyRoleId);
	    	}
			reader.close();
	    	
	    	// The type id and the first role id are set only after the reader is closed. The
	    	// relationship is persisted with automatic owner updates disabled.
	    	if(partyRelationship != null)
	    	{
	    		partyRelationship.setTypeId(relationshipTypeId);
	    		partyRelationship.setFirstPartyRoleId(firstPartyRoleId);
	    		partyRelationship.setIsAutoUpdateOwnerDisabled(true);
	    		partyRelationship.persist();
	    	}
	    	
			this._connector.commitTransaction();
	    }
	    catch(Exception ex)
	    {
	    	this._connector.rollbackTransaction();
	    	throw ex;
	    }
    }
    
    /**
     * Runs SelectPartyIdQuery for one role and returns -2 when no row exists, whereas getPartyId
     * returns null in the same case. Callers must test for the value the method they call actually
     * returns.
     */
    public Integer findPartyId(Integer partyRoleId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        List<DbParameter> parameterList = this.createParams(partyRoleId);
        
        query.setQueryTemplate(PartyRoleRepository.SelectPartyIdQuery);
        query.setParameterList(parameterList);
        
        IDataReader reader = this._connector.executeReader(query);

        // The ordinal is resolved before any row is read, so this works the same whether or not a
        // row comes back.
        int partyIdIdx = reader.getOrdinal("PartyId");
        
        Integer partyId = -2;
        if(reader.nextResult() == true)
	    {
	    	partyId = reader.getInt32(partyIdIdx);
	    }
        
        reader.close();

        return partyId;
    }
    
    /**
     * Returns the ids of every role of the given type, or an empty list when there are none. The
     * ordinal is looked up again for each row.
     */
    public List<Integer> findPartyRoleIdListWithPartyRoleType(Integer partyRoleTypeId) throws Exception
    {
    	 ArrayList<Integer> result = new ArrayList<Integer>();
    	 
    	 DbExecuteSingleQuery query = new DbExecuteSingleQuery();
         List<DbParameter> parameterList = new ArrayList<DbParameter>();
         
         DbParameterSingleValue identifier = this.createParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);
         parameterList.add(identifier);
         
         query.setQueryTemplate(PartyRoleRepository.SelectPartyRoleIdListWithPartyRoleType);
         query.setParameterList(parameterList);
         
         IDataReader reader = this._connector.executeReader(query);
         
         while (reader.nextResult() == true)
         {
        	 int partyRoleIdIdx = reader.getOrdinal("PartyRoleId");
        	 int partyRoleId = reader.getInt32(partyRoleIdIdx);
        	 
        	 result.add(partyRoleId);
         }
         
         reader.close();
    	
    	return result;
    }
    
    /**
     * Reads the same PartyId as findPartyId but as a scalar, and returns null rather than -2 when
     * the role does not exist.
     */
    public Integer getPartyId(Integer partyRoleId) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue("@PartyRoleId", DbType.Integer, partyRoleId);
        parameterList.add(partyRoleIdParam);

		query.setQueryTemplate(PartyRoleRepository.SelectPartyRoleIdQuery);
		query.setParameterList(parameterList);

		Integer result = null;
		Object scalar = this._connector.executeScalar(query);
		
		if(scalar != null)
			result = (Integer)scalar;
    	return result;
    }
    
    /**
     * Unlike the private overload, which composes a name from the entity, this one reads the Name
     * column as stored. It returns null when the role does not exist.
     */
    public String getPartyRoleName(Integer partyRoleId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = this.createParams(partyRoleId);
        
        query.setQueryTemplate(PartyRoleRepository.SelectPartyRoleNameQuery);
        query.setParameterList(parameterList);

        String result = (String)this._connector.executeScalar(query);
        
        return result;
    }
    
    /**
     * Returns the raw type id, or null when the role does not exist. Use PartyRoleType.find for
     * the object.
     */
    public Integer getPartyRoleType(Integer partyRoleId) throws Exception
    {
    	 DbExecuteSingleQuery query = new DbExecuteSingleQuery();

         List<DbParameter> parameterList = new ArrayList<DbParameter>();
         
         DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue("@PartyRoleId", DbType.Integer, partyRoleId);
         parameterList.add(partyRoleIdParam);

 		query.setQueryTemplate(PartyRoleRepository.SelectPartyRoleTypeIdQuery);
 		query.setParameterList(parameterList);

 		Integer result = null;
 		Object scalar = this._connector.executeScalar(query);
 		
 		if(scalar != null)
 			result = (Integer)scalar;

 		return result;
    }
    
    /**
     * Sorts the non-photo attribute values into list, one-of-many and simple maps and hands them
     * to the entity. It then sets the loaded flag, which modifyAttributes checks before writing
     * these three groups, so a role saved without this call leaves those attributes unwritten.
     * Finally it marks the entity as owner of each value.
     */
    public void loadAttributes(int partyRoleId, int partyRoleTypeId, PartyRole entity) throws Exception
    {
    	Map<Integer, AttributeValue> attributeValueList = this.findAttributes(partyRoleId, partyRoleTypeId, entity);
    	
		//Elementy z atrybutów biznesowych po załadowaniu
		Map<Integer, AttributeManyOfManyValue> listValueMap = new HashMap<Integer, AttributeManyOfManyValue>(); 
		Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap = new HashMap<Integer, AttributeOneOfManyValue>();
		Map<Integer, AttributeValue> simpleValueMap = new HashMap<Integer, AttributeValue>();
		
		Iterator<Map.Entry<Integer, AttributeValue>> iterator = attributeValueList.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<Integer, AttributeValue> entry = iterator.next();
			int attributeId = entry.getKey();
			AttributeValue attributeValue = entry.getValue();
			// Every type not listed in the cases below falls to the default branch and is treated
			// as a simple value.
			AttributeValueType type = attributeValue.getAttributeType();			 
			switch(type)
				{
					case OneOfMany:
						oneOfManyValueMap.put(attributeId, (AttributeOneOfManyValue)attributeValue);
						break;
					case ManyOfMany:
						listValueMap.put(attributeId, (AttributeManyOfManyValue)attributeValue);
						break;
					case Binary:
					case BinaryCollection:
					case Photo:
					case PhotoCollection:
					case HTMLPresentation:
						//Do tych list przenosimy podczas loadPhotoAttributes()
						break;
						
					 default:
                         simpleValueMap.put(attributeId, attributeValue);
                         break;
				}
		}

		entity.putAllPartyRoleListAttributes(listValueMap);
        entity.putAllPartyRoleOneOfManyAttributes(oneOfManyValueMap);
        entity.putAllPartyRoleSimpleAttributes(simpleValueMap);
        
        // This flag is the gate for the first block of modifyAttributes; without it the three maps
        // are never saved.
        entity.setDidLoadedAttributes(true);
        
        for(AttributeValue attributeValue : listValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
        
        
        for(AttributeValue attributeValue : oneOfManyValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
        
        for(AttributeValue attributeValue : simpleValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
    }
    
    /**
     * Skips loading when the party type id or the role type id is null. Otherwise it asks the
     * identifier repository for the party's and role's identifiers and adds them to the entity.
     */
    public void loadIdentifiers(PartyRole entity) throws Exception
    {
    	int partyId = entity.getPartyId();
    	
    	Integer partyTypeId = entity.getPartyTypeId();
    	
    	Integer partyRoleTypeId = entity.getPartyRoleTypeId();
    	
    	Integer partyRoleId = entity.getId();
	
    	if (partyTypeId != null && partyRoleTypeId != null)
    	{
    		
        	RegisteredIdentifierRepository registeredIdentifierRepository = new RegisteredIdentifierRepository(null);
        	
        	List<RegisteredIdentifier> registeredIdentifierList = registeredIdentifierRepository.findList(entity, partyId, partyRoleId, partyTypeId, partyRoleTypeId);
        	
        	entity.addAllRegisteredIdentifiers(registeredIdentifierList);
    	}
    }
    
    /**
     * Photo-side counterpart of loadAttributes. It sorts values into binary, binary-collection,
     * HTML, photo and photo-collection maps, ignores any other type, and sets the flag that gates
     * the second block of modifyAttributes.
     */
    public void loadPhotoAttributes(int partyRoleId, int partyRoleTypeId, PartyRole entity) throws Exception
    {
    	Map<Integer, AttributeValue> attributeValueList = this.findPhotoAttributes(partyRoleId, partyRoleTypeId, entity);
    	
		//Elementy z atrybutów biznesowych po załadowaniu
		Map<Integer, AttributeBinaryValue> binaryValueMap = new HashMap<Integer, AttributeBinaryValue>();
		Map<Integer, AttributeBinaryCollectionValue> binaryListValueMap = new HashMap<Integer, AttributeBinaryCollectionValue>();
		Map<Integer, AttributeHTMLValue> htmlValueMap = new HashMap<Integer, AttributeHTMLValue>();
		Map<Integer, AttributePhotoValue> photoValueMap = new HashMap<Integer, AttributePhotoValue>();
		Map<Integer, AttributePhotoCollectionValue> photoListValueMap = new HashMap<Integer, AttributePhotoCollectionValue>();
		
		Iterator<Map.Entry<Integer, AttributeValue>> iterator = attributeValueList.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<Integer, AttributeValue> entry = iterator.next();
			int attributeId = entry.getKey();
			AttributeValue attributeValue = entry.getValue();
			AttributeValueType type = attributeValue.getAttributeType();			 
			switch(type)
				{
					case Binary:
						binaryValueMap.put(attributeId, (AttributeBinaryValue)attributeValue);
						break;
					case BinaryCollection:
						binaryListValueMap.put(attributeId, (AttributeBinaryCollectionValue)attributeValue);
						break;
					case Photo:
						photoValueMap.put(attributeId, (AttributePhotoValue)attributeValue);
						break;
					case PhotoCollection:
						photoListValueMap.put(attributeId, (AttributePhotoCollectionValue)attributeValue);
						break;
	                case HTMLPresentation:
	               	 	htmlValueMap.put(attributeId, (AttributeHTMLValue)attributeValue);
	               	 	break;
					default:
						break;
				}
		}

		entity.putAllPartyRoleBinaryAttributes(binaryValueMap);
        entity.putAllPartyRoleBinaryCollectionAttributes(binaryListValueMap);
        entity.putAllPartyRoleHTMLAttributes(htmlValueMap);
        entity.putAllPartyRolePhotoAttributes(photoValueMap);
        entity.putAllPartyRolePhotoCollectionAttributes(photoListValueMap);
        
        // Gates the photo-side writes in modifyAttributes, so these five groups are saved only
        // after this method has run on the entity.
        entity.setDidLoadedPhotoAttributes(true);
        
        for(AttributeValue attributeValue : photoValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
        
        for(AttributeValue attributeValue : photoListValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
        
        for(AttributeValue attributeValue : binaryValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
        
        for(AttributeValue attributeValue : binaryListValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
        
        for(AttributeValue attributeValue : htmlValueMap.values())
        {
        	attributeValue.setOwnerEntity(entity);
        }
    }
    
    /**
     * Writes a status log only when the status differs from the one the entity was loaded or last saved with.
     * The log insert happens before this method's own transaction begins, but still inside the one
     * opened by modify.
     */
    private PartyRole updateEntity(PartyRole item) throws Exception
    {
    	try
    	{
	    	Integer initialStatusId = item.getInitialStatusId();
	    	Integer statusId = item.getStatusId();
	    	int id = item.getId();
	    	Date date = new zallatia.common.Date();
	    	int modifierId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
	    	
	    	// A status change writes one log entry from the old status to the new one. For
	    	// example, initial 3 and current 5 gives a 3→5 entry; an unchanged status writes
	    	// nothing.
	    	if(!initialStatusId.equals(statusId))
	    	{
		    	PartyRoleStatusLog statusLog = new PartyRoleStatusLog(id, date, modifierId, initialStatusId, statusId, null);
		    	PartyRoleStatusLogRepository logRepository = new PartyRoleStatusLogRepository();
		    	logRepository.InsertEntity(statusLog);
	    	}
	    	
    		// The role row is updated inside its own begin/commit pair, which opens after any
    		// status log has been inserted.
    		this._connector.beginTransaction();
    	
    		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	        
	 		query.setQueryTemplate(PartyRoleRepository.UpdateQuery);
	 		
	 		List<DbParameter> parameterList = this.createParams(item, id);
	
	 		query.setParameterList(parameterList);
	
	        this._connector.executeNonQuery(query);
	        
	        item.setState(EntityState.Unchanged);
	        // The saved status becomes the new baseline, so saving again without a status change
	        // writes no further log entry.
	        item.setInitialStatusId(statusId);
	        this._connector.commitTransaction();
	        return item;
    	}
    	catch(Exception ex)
    	{
    		this._connector.rollbackTransaction();
    		throw ex;
    	}
    }
    
    /**
     * Writes back only the attribute groups whose load method has run on this entity; each group
     * is keyed by the role id the entity holds now. For a new role, insertEntity has already set
     * the real id by this point.
     */
    private void modifyAttributes(PartyRole entity) throws Exception
    {
    	int partyRoleId = entity.getId();
    	
    	AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
    	
    	if(entity.didLoadedAttributes())
    	{
	    	Map<Integer, AttributeValue> partySimpleAttributes = entity.getPartyRoleSimpleAttributes();
	    	Map<Integer, AttributeOneOfManyValue> partyOneOfManyAttributes = entity.getPartyRoleOneOfManyAttributes();
	    	Map<Integer, AttributeManyOfManyValue> partyListAttributes = entity.getPartyRoleListAttributes();
	    	
	    	attributeValueRepository.modifySimpleList(partySimpleAttributes, partyRoleId);
	    	attributeValueRepository.modifyOneOfManyList(partyOneOfManyAttributes, partyRoleId);
	    	attributeValueRepository.modifyListList(partyListAttributes, partyRoleId);
    	}
    	
    	if(entity.didLoadedPhotoAttributes())
    	{
	    	Map<Integer, AttributeBinaryValue> partyBinaryAttributes = entity.getPartyRoleBinaryAttributes();
	    	Map<Integer, AttributeBinaryCollectionValue> partyBinaryListAttributes = entity.getPartyRoleBinaryCollectionAttributes();
	    	Map<Integer, AttributePhotoValue> partyPhotoAttributes = entity.getPartyRolePhotoAttributes();
	    	Map<Integer, AttributePhotoCollectionValue> partyPhotoListAttributes = entity.getPartyRolePhotoCollectionAttributes();
	    	Map<Integer, AttributeHTMLValue> partyRoleHTMLAttributes = entity.getPartyRoleHTMLAttributes();
	    	
	    	attributeValueRepository.modifyBinaryList(partyBinaryAttributes, partyRoleId);
	    	attributeValueRepository.modifyBinaryListList(partyBinaryListAttributes, partyRoleId);
	    	attributeValueRepository.modifyPhotoList(partyPhotoAttributes, partyRoleId);
	    	attributeValueRepository.modifyPhotoListList(partyPhotoListAttributes, partyRoleId);
	    	attributeValueRepository.modifyHTMLList(partyRoleHTMLAttributes, partyRoleId);
    	}
    }
    
    /**
     * Passes the owner collection to PartyRoleOwnerRepository along with the explicit id, since a
     * new role's entity still holds 0 at this point in modify.
     */
    private void modifyPartyRoleOwners(PartyRole entity, int partyRoleId) throws Exception
    {
    	PartyRoleOwnerRepository repository = new PartyRoleOwnerRepository(null);
    	PartyRoleOwnerCollectionsByStereotypeCollection partyRoleOwners = entity.getPartyRoleOwners();
    	
    	repository.modifyList(partyRoleOwners, entity, partyRoleId);
    }
    
    /**
     * Writes nothing to the database. It only sets the role id on identifiers flagged as assigned
     * to a party role and leaves the others as they are. A null list is skipped.
     */
    private void modifyRegisteredIdentifiers(PartyRole partyRole, int partyRoleId)
    {
        List<RegisteredIdentifier> identifiers = partyRole.getRegisteredIdentifiers();
        
        if(identifiers != null)
        {
	    	Iterator<RegisteredIdentifier> iterator = identifiers.iterator();
	        while(iterator.hasNext())
	        {
	        	RegisteredIdentifier identifer = iterator.next();
	        	if(identifer.isAssignedToPartyRole())
	        		identifer.setPartyRoleId(partyRoleId);
	        }
        }
    }
    
    /**
     * Integer codes compared with the parsed app parameter in getPartyRoleName. Stored parameter
     * values must match these exactly for the organization name or short name to be chosen.
     */
    private static class NameType
    {
    	public static final int Name		= -2923;
    	public static final int ShortName	= -2924;
    }	
}
