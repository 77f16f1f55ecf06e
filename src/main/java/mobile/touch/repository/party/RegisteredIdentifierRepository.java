/*
 * Reads and writes registered identifiers of a party in the dbo_RegisteredIdentifier table and
 * turns result rows into RegisteredIdentifier entities. The list queries join identifier types and
 * their use rows, so types that apply to a party but have no identifier yet come back as rows with
 * no id. createIndexTable resolves column ordinals once, and createEntity uses them to build each
 * entity and set its state. modify dispatches on the entity state to insert, update or delete, and
 * deleteList and modifyList run whole lists through it. The connector, createParameter and
 * bindParameters come from the base repository.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.party.RegisteredIdentifier;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repository whose entity rows carry both identifier data and rules taken from the type use row,
 * such as validation algorithm, required and enabled rule ids and validation rule set.
 */
public class RegisteredIdentifierRepository extends GenericBaseDbEntityRepository<EntityElement>{

	private static final String SelectListQuery = "select distinct " +
	"\tri.RegisteredIdentifierId as RegisteredIdentifierId, " +
	"\t@PartyId as PartyId, " +
	"\tri.Identifier as Identifier, " +
	"\trit.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId, " +
	"\tri.Type as Type, " +
	"\tri.ValidFrom as ValidFrom, " +
	"\tri.ValidTo as ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tritu.ValidationAlgorithmId as ValidationAlgorithmId, " +
	"\tritu.RequiredRuleId as RequiredRuleId, " +
	"\tritu.EnabledRuleId as EnabledRuleId, " +
	"\tri.PartyRoleId as PartyRoleId, " +
	"\t0 as IsAssignedToPartyRole, " +
	"\tritu.ValidationRuleSetId as ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifierType rit " +
	"\tleft outer join dbo_RegisteredIdentifier ri on rit.RegisteredIdentifierTypeId=ri.RegisteredIdentifierTypeId and PartyId = @PartyId " +
	"\tinner join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"where " +
	"\tritu.EntityElementId = @PartyTypeId " +
	"\tand ritu.EntityId = 30 " +
	
	"union " +
	
	"select distinct " +
	"\tri.RegisteredIdentifierId as RegisteredIdentifierId, " +
	"\t@PartyId as PartyId, " +
	"\tri.Identifier as Identifier, " +
	"\trit.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId, " +
	"\tri.Type as Type, " +
	"\tri.ValidFrom as ValidFrom, " +
	"\tri.ValidTo as ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tritu.ValidationAlgorithmId as ValidationAlgorithmId, " +
	"\tritu.RequiredRuleId as RequiredRuleId, " +
	"\tritu.EnabledRuleId as EnabledRuleId, " +
	"\tri.PartyRoleId as PartyRoleId, " +
	"\t1 as IsAssignedToPartyRole, " +
	"\tritu.ValidationRuleSetId as ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifierType rit " +
	"\tleft outer join dbo_RegisteredIdentifier ri on rit.RegisteredIdentifierTypeId=ri.RegisteredIdentifierTypeId and PartyId = @PartyId " +
	"\tinner join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"where " +
	"\tritu.EntityElementId = @PartyTypeId " +
	"\tand ritu.EntityId  = 34 " +
	"\tand ri.PartyId not in " +
	"\t( " +
	"select    ri.PartyId from " +
	"\tdbo_RegisteredIdentifier ri " +
	"\tinner join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"\tand ritu.EntityId = 30 " +
	"\tand ritu.EntityElementId = @PartyTypeId " +
	"\t) " +
	"union " +
	"select distinct " +
	"\tri.RegisteredIdentifierId as RegisteredIdentifierId, " +
	"\t@PartyId as PartyId, " +
	"\tri.Identifier as Identifier, " +
	"\trit.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId, " +
	"\tri.Type as Type, " +
	"\tri.ValidFrom as ValidFrom, " +
	"\tri.ValidTo as ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tritu.ValidationAlgorithmId as ValidationAlgorithmId, " +
	"\tritu.RequiredRuleId as RequiredRuleId, " +
	"\tritu.EnabledRuleId as EnabledRuleId, " +
	"\tri.PartyRoleId as PartyRoleId, " +
	"\t0 as IsAssignedToPartyRole, " +
	"\tritu.ValidationRuleSetId as ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifierType rit " +
	"\tleft outer join dbo_RegisteredIdentifier ri on rit.RegisteredIdentifierTypeId=ri.RegisteredIdentifierTypeId and PartyId = @PartyId " +
	"\tinner join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"where " +
	"\tri.RegisteredIdentifierId is not null " +
	"\tand ritu.EntityElementId = @PartyTypeId " +
	"\tand ritu.EntityId = 30 " +
	"\tand ritu.EntityElementId = @PartyTypeId " +
	
	"union " +

	"select distinct " +
	"\tri.RegisteredIdentifierId as RegisteredIdentifierId, " +
	"\t@PartyId as PartyId, " +
	"\tri.Identifier as Identifier, " +
	"\trit.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId, " +
	"\tri.Type as Type, " +
	"\tri.ValidFrom as ValidFrom, " +
	"\tri.ValidTo as ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tritu.ValidationAlgorithmId as ValidationAlgorithmId, " +
	"\tritu.RequiredRuleId as RequiredRuleId, " +
	"\tritu.EnabledRuleId as EnabledRuleId, " +
	"\tri.PartyRoleId as PartyRoleId, " +
	"\t1 as IsAssignedToPartyRole, " +
	"\tritu.ValidationRuleSetId as ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifierType rit " +
	"\tleft outer join dbo_RegisteredIdentifier ri on rit.RegisteredIdentifierTypeId=ri.RegisteredIdentifierTypeId and PartyId = @PartyId " +
	"\tinner join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"where " +
	"\tri.RegisteredIdentifierId is not null " +
	"\tand ritu.EntityElementId = @PartyTypeId " +
	"\tand ritu.EntityId  = 34 " +
	"\tand ri.PartyId not in " +
	"\t( " +
	"\tselect " +
	"\t\tri.PartyId " +
	"\tfrom    " +
	"\tdbo_RegisteredIdentifier ri " +
	"\t\tinner join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"\t\tand ritu.EntityId = 30 and ritu.EntityElementId = @PartyTypeId" +
	"\t) " ;
	
	private static final String SelectForPartyTypeAndPartyRoleTypeListQuery = "select " +
	"\tifnull(ri2.RegisteredIdentifierId,ri.RegisteredIdentifierId) as RegisteredIdentifierId," +
	"\t@PartyId as PartyId, " +
	"\tifnull(ri2.Identifier,ri.Identifier) as Identifier, " +
	"\trit.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId, " +
	"\tifnull(ri2.Type,ri.Type) as Type, " +
	"\tifnull(ri2.ValidFrom,ri.ValidFrom) as ValidFrom, " +
	"\tifnull(ri2.ValidTo,ri.ValidTo) as ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tifnull(ritu2.ValidationAlgorithmId,ritu.ValidationAlgorithmId) as ValidationAlgorithmId, " +
	"\tifnull(ritu2.RequiredRuleId,ritu.RequiredRuleId) as RequiredRuleId, " +
	"\tifnull(ritu2.EnabledRuleId,ritu.EnabledRuleId) as EnabledRuleId, " +
	"\tifnull(ri2.PartyRoleId,ri.PartyRoleId) as PartyRoleId, " +
	"\tcase when (ritu2.RegisteredIdentifierTypeId is not null) then 1 else 0 end as IsAssignedToPartyRole, " +
	"\tifnull(ritu2.ValidationRuleSetId, ritu.ValidationRuleSetId) as ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifierType rit " +
	"\tleft outer join dbo_RegisteredIdentifierTypeUse ritu on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
	"\tand  ritu.EntityId = 30 " +
	"and ritu.EntityElementId = @PartyTypeId " +
	"\tleft outer join dbo_RegisteredIdentifier ri on ritu.RegisteredIdentifierTypeUseId is not null " +
	"\tand ri.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId and ri.PartyId = @PartyId " +
	"\tleft outer join dbo_RegisteredIdentifierTypeUse ritu2 on rit.RegisteredIdentifierTypeId = ritu2.RegisteredIdentifierTypeId " +
	"\tand  ritu2.EntityId = 34 " +
	"and ritu2.EntityElementId = @PartyRoleTypeId " +
	"\tleft outer join dbo_RegisteredIdentifier ri2 on ritu2.RegisteredIdentifierTypeUseId is not null " +
	"\tand ri2.RegisteredIdentifierTypeId = ritu2.RegisteredIdentifierTypeId and ri2.PartyId = @PartyId " +
	"\tand (@PartyRoleId is null or ifnull(ri2.PartyRoleId, @PartyRoleId) = @PartyRoleId) " +
	"where " +
	"\tritu.RegisteredIdentifierTypeUseId is not null or ritu2.RegisteredIdentifierTypeUseId is not null " +
	"union " + 
	"\t/* Istniej\u0105ce identyfikatory bez typu */ " +
	"select " +
	"\tri.RegisteredIdentifierId as RegisteredIdentifierId, " +
	"\t@PartyId as PartyId, " +
	"\tri.Identifier as Identifier, " +
	"\tri.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId, " +
	"\tri.Type as Type, " +
	"\tri.ValidFrom as ValidFrom, " +
	"\tri.ValidTo as ValidTo, " +
	"\tri.Type as RITType, " +
	"\tnull as RITRegistrationAuthority, " +
	"\tnull as ValidationAlgorithmId, " +
	"\tnull as RequiredRuleId, " +
	"\tnull as EnabledRuleId, " +
	"\tri.PartyRoleId as PartyRoleId, " +
	"\t1 as IsAssignedToPartyRole, " +
	"\tnull as ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifier ri " +
	"where " +
	"\tri.RegisteredIdentifierTypeId is null " +
	"\tand ri.PartyId = @PartyId " +
	"\tand (@PartyRoleId is null or ifnull(ri.PartyRoleId, @PartyRoleId) = @PartyRoleId)" ;
	
	/**
	 * Lists id and Type name of each identifier type with a use row for the given EntityId and
	 * EntityElementId; getRegisteredIdentifierTypeMap reads it.
	 */
	private static final String SelectIdentifierTypeUses = "select  rit.RegisteredIdentifierTypeId as RegisteredIdentifierTypeId ," +
		" rit.Type as Name  from dbo_RegisteredIdentifierTypeUse ritu" +
		"\tjoin dbo_RegisteredIdentifierType rit on rit.RegisteredIdentifierTypeId = ritu.RegisteredIdentifierTypeId " +
		"where ritu.EntityId = @EntityId" +
		"\t and ritu.EntityElementId = @EntityElementId";

	private static final String SelectQuery = "select distinct " +
	"\tri.RegisteredIdentifierId, " +
	"\tri.PartyId, " +
	"\tri.Identifier, " +
	"\trit.RegisteredIdentifierTypeId, " +
	"\tri.Type, " +
	"\tri.ValidFrom, " +
	"\tri.ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tritu.ValidationAlgorithmId, " +
	"\tritu.RequiredRuleId, " +
	"\tritu.EnabledRuleId, " +
	"\tri.PartyRoleId, " +
	"\t0 as IsAssignedToPartyRole, " +
	"\tritu.ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifier ri " +
	"\tleft outer join dbo_RegisteredIdentifierType rit on rit.RegisteredIdentifierTypeId = ri.RegisteredIdentifierTypeId " +
	"\tleft outer join dbo_RegisteredIdentifierTypeUse ritu on ritu.RegisteredIdentifierTypeId = rit.RegisteredIdentifierTypeId " +
	"where " +
	"\tritu.EntityId = 30 " +
	"\tand ritu.EntityElementId = @PartyTypeId " +

	"union " +

	"select distinct " +
	"\tri.RegisteredIdentifierId, " +
	"\tri.PartyId, " +
	"\tri.Identifier, " +
	"\trit.RegisteredIdentifierTypeId, " +
	"\tri.Type, " +
	"\tri.ValidFrom, " +
	"\tri.ValidTo, " +
	"\trit.Type as RITType, " +
	"\trit.RegistrationAuthority as RITRegistrationAuthority, " +
	"\tritu.ValidationAlgorithmId, " +
	"\tritu.RequiredRuleId, " +
	"\tritu.EnabledRuleId, " +
	"\tri.PartyRoleId, " +
	"\t1 as IsAssignedToPartyRole, " +
	"\tritu.ValidationRuleSetId " +
	"from " +
	"\tdbo_RegisteredIdentifier ri " +
	"\tleft outer join dbo_RegisteredIdentifierType rit on rit.RegisteredIdentifierTypeId = ri.RegisteredIdentifierTypeId " +
	"\tleft outer join dbo_RegisteredIdentifierTypeUse ritu on ritu.RegisteredIdentifierTypeId = rit.RegisteredIdentifierTypeId " +
	"where " +
	"\tritu.EntityId = 34 " +
	"\tand ritu.EntityElementId = @PartyTypeId " +
	"\tand ri.PartyId not in " +
	"\t( " +
	"\tselect distinct " +
	"\t\tri.PartyId " +
	"\tfrom " +
	"\t\tdbo_RegisteredIdentifier ri " +
	"\t\tleft outer join dbo_RegisteredIdentifierType rit on rit.RegisteredIdentifierTypeId = ri.RegisteredIdentifierTypeId " +
	"\t\tleft outer join dbo_RegisteredIdentifierTypeUse ritu on ritu.RegisteredIdentifierTypeId = rit.RegisteredIdentifierTypeId " +
	"\twhere " +
	"\t\tritu.EntityId = 30 " +
	"\t\tand ritu.EntityElementId = @PartyTypeId" +
	"\t)"; 
	
	/**
	 * Single-column lookup of a type's name, read as a scalar by getRegisteredIdentifierType.
	 */
	private static final String SelectRegisteredIdentifierType = "SELECT Type FROM dbo_RegisteredIdentifierType WHERE RegisteredIdentifierTypeId = @RegisteredIdentifierTypeId";
	/**
	 * Returns ValidationRuleSetId for one type, party role and entity element, as the union of the
	 * EntityId 30 and EntityId 34 use rows, so up to two distinct values can come back.
	 */
	private static final String SelectValidationRuleSetId = "select " +
		"ritu.ValidationRuleSetId " +
	"from " +
	"dbo_RegisteredIdentifier ri " +
	"left outer join dbo_RegisteredIdentifierType rit on rit.RegisteredIdentifierTypeId = ri.RegisteredIdentifierTypeId " +
	"left outer join dbo_RegisteredIdentifierTypeUse ritu on ritu.RegisteredIdentifierTypeId = rit.RegisteredIdentifierTypeId " +
	"where " +
	"ritu.EntityId = 30 " +
	"and ritu.RegisteredIdentifierTypeId = @RegisteredIdentifierTypeId " +
	"and ri.PartyRoleId = @PartyRoleId " +
	"and ritu.EntityElementId = @EntityElementId " +

	"union " +

	"select " +
	"ritu.ValidationRuleSetId " +
	"from " +
	"dbo_RegisteredIdentifier ri " +
	"left outer join dbo_RegisteredIdentifierType rit on rit.RegisteredIdentifierTypeId = ri.RegisteredIdentifierTypeId " +
	"left outer join dbo_RegisteredIdentifierTypeUse ritu on ritu.RegisteredIdentifierTypeId = rit.RegisteredIdentifierTypeId " +
	"where " +
	"ritu.EntityId = 34 " +
	"and ritu.RegisteredIdentifierTypeId = @RegisteredIdentifierTypeId " +
	"and ri.PartyRoleId = @PartyRoleId " +
	"and ritu.EntityElementId = @EntityElementId " ;

	
	/**
	 * Also the key passed to the table pool when insertEntity draws a new unique id.
	 */
	private static final String TableName = "dbo_RegisteredIdentifier";
	/**
	 * Deletes by primary key only, so ids of zero or of rows that don't exist affect nothing.
	 */
	private static final String DeleteQuery = "delete from dbo_RegisteredIdentifier where RegisteredIdentifierId= @RegisteredIdentifierId";
	/**
	 * Every column is written from createParams, so nulls in the entity are stored as nulls.
	 */
	private static final String InsertQuery = "insert into " +
	"\tdbo_RegisteredIdentifier (RegisteredIdentifierId, ValidFrom, ValidTo, Identifier, " +
	"PartyId, RegisteredIdentifierTypeId, Type, PartyRoleId) values " +
	"\t(@RegisteredIdentifierId, @ValidFrom, @ValidTo, @Identifier, @PartyId, @RegisteredIdentifierTypeId, @Type, @PartyRoleId)";
	/**
	 * Overwrites every stored column, including PartyId and type id, with the entity's current
	 * values, keyed by RegisteredIdentifierId.
	 */
	private static final String UpdateQuery = "update dbo_RegisteredIdentifier set " +
		"ValidFrom = @ValidFrom, ValidTo = @ValidTo, Identifier = @Identifier, " +
		"PartyId = @PartyId, RegisteredIdentifierTypeId = @RegisteredIdentifierTypeId, Type = @Type, PartyRoleId = @PartyRoleId " +
		"where RegisteredIdentifierId = @RegisteredIdentifierId";
	/**
	 * Maps a party role to its PartyRoleTypeId; getEntityElementId reads this as a scalar.
	 */
	private static final String SelectEntityElementId = "select PartyRoleTypeId from dbo_PartyRole where PartyRoleId = @PartyRoleId";
	
	
	/**
	 * The identity is passed straight to the base repository, which holds the connector used by
	 * every query here.
	 */
	public RegisteredIdentifierRepository(RepositoryIdentity identity)
			throws Exception {
		super(identity);
	}
	
	// Identyfikatory bez typu trafiają na koniec listy.
	private static final Comparator<RegisteredIdentifier> _comparator = new Comparator<RegisteredIdentifier>(){
		// Orders by type id ascending when both are set. A null type sorts after any non-null one,
		// and two nulls compare equal. Example: type ids 5, null, 2 sort to 2, 5, null.
		@Override
		public int compare(RegisteredIdentifier object1, RegisteredIdentifier object2)
		{
			Integer firstType = object1.getRegisteredIdentifierTypeId();
			Integer secondType = object2.getRegisteredIdentifierTypeId();
			int result;

			if (firstType != null && secondType != null)
			{
				result = firstType.compareTo(secondType);
			}
			else if (firstType == null)
			{
				// firstType is null here; returning 1 puts it after a typed secondType.
				result = secondType == null ? 0 : 1;
			}
			else
			{
				// Only secondType is null, so the typed first item goes before it.
				result = -1;
			}

			return result;
		}
	};
	
	
	/**
	 * Each item is marked Deleted before modify, so any state it had is replaced and modify runs a
	 * delete for it. The list itself is not shortened, and the null that modify returns is
	 * dropped.
	 */
	public void deleteList(List<RegisteredIdentifier> registeredIdentifiers) throws Exception
	{
		Iterator<RegisteredIdentifier> iterator = registeredIdentifiers.iterator();
		
		while (iterator.hasNext())
		{
			RegisteredIdentifier item = iterator.next();
			item.setState(EntityState.Deleted);
			modify(item);
		}
	}
	
	/**
	 * Returns the first row of SelectQuery as an entity with no owner, or null when no row comes
	 * back.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception {

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		// bindParameters fills parameterList from the identity and returns the query text to run.
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		IDataReader reader = _connector.executeReader(query);
		RegisteredIdentifier entity = null;
		
		// Only one nextResult call is made, so any further rows are ignored.
		if (reader.nextResult()) {
			int[] indexTable = createIndexTable(reader);
			entity = createEntity(reader, indexTable, null);
		}
		
		reader.close();
		
		return entity;
	}
	
	

	/**
	 * Loads identifiers for one party and party type through SelectListQuery. Each entity is owned
	 * by parentEntity, and the list comes back sorted by type id with untyped entries last. Types
	 * with no stored identifier come back as entities in state New with id 0.
	 */
	public List<RegisteredIdentifier> findList(EntityElement parentEntity, int partyId, int partyTypeId) throws Exception
	{
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue partyIdParam = createParameter("@PartyId", DbType.Integer, partyId); 
		parameterList.add(partyIdParam);
		DbParameterSingleValue partyType = createParameter("@PartyTypeId", DbType.Integer, partyTypeId); 
		parameterList.add(partyType);
		query.setQueryTemplate(SelectListQuery);
		query.setParameterList(parameterList);
		IDataReader reader = _connector.executeReader(query);
		List<RegisteredIdentifier> result = new ArrayList<RegisteredIdentifier>();
		
		// Ordinals are resolved once from the reader before any row is read and reused for every
		// row.
		int[] indexTable = createIndexTable(reader);
		
		while (reader.nextResult()) 
		{
			RegisteredIdentifier entity = createEntity(reader, indexTable, parentEntity);
			result.add(entity);
		}

		// The sort runs after all rows are loaded, so the order the database returns rows in is
		// not kept.
		Collections.sort(result, _comparator);
		reader.close();
		
		return result;
	}
	
	
	/**
	 * Loads identifiers for a party by party type and party role type through
	 * SelectForPartyTypeAndPartyRoleTypeListQuery. partyRoleId may be null, and the query then
	 * keeps identifiers of any role. Results are sorted like those of the other findList.
	 */
	public List<RegisteredIdentifier> findList(EntityElement parentEntity, int partyId, Integer partyRoleId, Integer partyTypeId, Integer partyRoleTypeId) throws Exception
	{
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue partyIdParam = createParameter("@PartyId", DbType.Integer, partyId); 
		parameterList.add(partyIdParam);
		// The same parameter is used in several places in the query, both to compare with and in
		// its own IS NULL test.
		DbParameterSingleValue partyRoleIdParam = createParameter("@PartyRoleId", DbType.Integer, partyRoleId); 
		parameterList.add(partyRoleIdParam);
		DbParameterSingleValue partyType = createParameter("@PartyTypeId", DbType.Integer, partyTypeId); 
		parameterList.add(partyType);
		DbParameterSingleValue partyRoleType = createParameter("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId); 
		parameterList.add(partyRoleType);
		query.setQueryTemplate(SelectForPartyTypeAndPartyRoleTypeListQuery);
		query.setParameterList(parameterList);
		IDataReader reader = _connector.executeReader(query);
		List<RegisteredIdentifier> result = new ArrayList<RegisteredIdentifier>();
		
		int[] indexTable = createIndexTable(reader);
		
		while (reader.nextResult()) 
		{
			RegisteredIdentifier entity = createEntity(reader, indexTable, parentEntity);
			result.add(entity);
		}

		// Untyped identifiers from the second union branch end up after all typed ones because of
		// this sort.
		Collections.sort(result, _comparator);
		reader.close();
		
		return result;
	}
	
	
	/**
	 * Returns the PartyRoleTypeId of the given party role, cast from the scalar result.
	 */
	public Integer getEntityElementId(Integer partyRoleId) throws LibraryException {

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue partyRoleIdParam = createParameter("@PartyRoleId", DbType.Integer, partyRoleId);
		parameterList.add(partyRoleIdParam);
		query.setQueryTemplate(SelectEntityElementId);
		query.setParameterList(parameterList);

		return (Integer) _connector.executeScalar(query);
	}
	
	/**
	 * Returns the Type text of one identifier type, with the single parameter added directly on
	 * the query.
	 */
	public String getRegisteredIdentifierType(Integer registeredIdentifierTypeId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		query.addSingleParameter("@RegisteredIdentifierTypeId", DbType.Integer, registeredIdentifierTypeId);
		query.setQueryTemplate(SelectRegisteredIdentifierType);

		return (String)_connector.executeScalar(query);
	}
	
	/**
	 * Metoda zwracająca słownik typów identyfikatorów.
	 * 
	 * @param entityId - kod encji.
	 * @param entityElementId - element encji.
	 */
	public Map<Integer, String> getRegisteredIdentifierTypeMap(Integer entityId, Integer entityElementId) throws Exception
	{
		// Entries are keyed by type id. If two rows share an id, the later row's name replaces the
		// earlier one. No rows yield an empty map.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
		parameterList.add(entityIdParam);
		DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
		query.setQueryTemplate(SelectIdentifierTypeUses);
		query.setParameterList(parameterList);
		IDataReader reader = _connector.executeReader(query);
		
		Map<Integer, String> result = new HashMap<Integer, String>();
		// Column ordinals are looked up once, before the loop, by the aliases that
		// SelectIdentifierTypeUses sets.
		int ordRegisteredIdentifierTypeId = reader.getOrdinal("RegisteredIdentifierTypeId");
		int ordName = reader.getOrdinal("Name");
		
		while (reader.nextResult()) {
			Integer registeredIdentifierTypeId = reader.getInt32(ordRegisteredIdentifierTypeId);
			String name = reader.getNString(ordName);

			result.put(registeredIdentifierTypeId, name);
		}
		
		reader.close();
		
		return result;
	}

	/**
	 * Runs the write that matches the entity state and returns what that write returns: the same
	 * item for New and Changed, null for Deleted and the untouched item for Unchanged.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception {
		switch (item.getState())
		{
			// Unchanged items need no write and come back as passed.
			case Unchanged:
				break;
			case New:
				item = insertEntity((RegisteredIdentifier)item);
				break;
			case Changed:
				item = updateEntity((RegisteredIdentifier)item);
				break;
			// deleteEntity returns null, so callers of modify get null back for deleted items.
			case Deleted:
				item = deleteEntity((RegisteredIdentifier)item);
				break;
			// Any other state is rejected with a translated error message, and nothing is written.
			default:
				throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobs\u0142ugiwany stan encji.", ContextType.Error));
		}
		return item;
	}
	
	/**
	 * Assigns partyId to every item before writing it, so new and changed rows are stored under
	 * that party. Items in state Deleted are deleted as well.
	 */
	public void modifyList(List<RegisteredIdentifier> registeredIdentifiers, int partyId) throws Exception
	{
		Iterator<RegisteredIdentifier> iterator = registeredIdentifiers.iterator();
		while (iterator.hasNext())
		{
			RegisteredIdentifier item = iterator.next();
			// The party is set even on Unchanged items, but their state is not changed, so modify
			// writes nothing for them.
			item.setPartyId(partyId);			
			modify(item);
		}				
	}
	
	/**
	 * Builds an entity from the current row, using ordinals in the order createIndexTable lays
	 * them out. Most null columns become null fields. A null id becomes 0, a null ValidFrom a
	 * freshly constructed Date, and a null Identifier an empty string.
	 */
	private RegisteredIdentifier createEntity(IDataReader reader, int[] indexTable, EntityElement parentEntity)
			throws Exception
	{
		int id;
		// A missing id comes from the outer join to a type with no stored identifier. It becomes
		// 0, which later marks the entity New.
		if (reader.isDBNull(indexTable[0])) {
			id = 0;
		} else {
			id = reader.getInt32(indexTable[0]);
		}
		
		Date validFrom;
		if (reader.isDBNull(indexTable[1])) {
			// Unlike ValidTo, a missing ValidFrom is never left null in the entity.
			validFrom = new Date();
		} else {
			validFrom = reader.getDateTime(indexTable[1]);
		}
		
		Date validTo;
		if (reader.isDBNull(indexTable[2])) {
			validTo = null;
		} else {
			validTo = reader.getDateTime(indexTable[2]);
		}
		
		String identifier;
		if (reader.isDBNull(indexTable[3])) {
			// An empty string, not null, keeps the identifier text non-null for types that have no
			// stored identifier yet.
			identifier = "";
		} else {
			identifier = reader.getString(indexTable[3]);
		}
		
		String type;
		// Slot 4 holds the RITType column, so the entity's type text comes from the identifier
		// type, not from the identifier's own Type column.
		if (reader.isDBNull(indexTable[4])) {
			type = null;
		} else {
			type = reader.getString(indexTable[4]);
		}
		
		Integer registeredIdentifierTypeId;
		if (reader.isDBNull(indexTable[5])) {
			registeredIdentifierTypeId = null;
		} else {
			registeredIdentifierTypeId = reader.getInt32(indexTable[5]);
		}
		
		Integer partyId;
		if (reader.isDBNull(indexTable[6])) {
			partyId = null;
		} else {
			partyId = reader.getInt32(indexTable[6]);
		}
		
		Integer validationAlgorithmId;
		if (reader.isDBNull(indexTable[7])) {
			validationAlgorithmId = null;
		} else {
			validationAlgorithmId = reader.getInt32(indexTable[7]);
		}
		
		Integer requiredRuleId;
		if (reader.isDBNull(indexTable[8])) {
			requiredRuleId = null;
		} else {
			requiredRuleId = reader.getInt32(indexTable[8]);
		}
		
		Integer enabledRuleId;
		if (reader.isDBNull(indexTable[9])) {
			enabledRuleId = null;
		} else {
			enabledRuleId = reader.getInt32(indexTable[9]);
		}
		
		Integer partyRoleId;
		if (reader.isDBNull(indexTable[10])) {
			partyRoleId = null;
		} else {
			partyRoleId = reader.getInt32(indexTable[10]);
		}	
		
		// Read with no null check. Every shown query sets this column to 0, 1 or a case result.
		Boolean isAssignedToPartyRole = reader.getBoolean(indexTable[11]);
		
		Integer validationRuleSetId;
		if (reader.isDBNull(indexTable[12])) {
			validationRuleSetId = null;
		} else {
			validationRuleSetId = reader.getInt32(indexTable[12]);
		}	

		RegisteredIdentifier result = new RegisteredIdentifier(id, validFrom, validTo, identifier, type, registeredIdentifierTypeId,
				partyId, requiredRuleId, enabledRuleId, validationAlgorithmId, partyRoleId, isAssignedToPartyRole, validationRuleSetId);
		
		// The owner comes from the caller, and find passes null.
		result.setOwnerEntity(parentEntity);
		
		// Example: a type with no identifier yields id 0 and state New, so modify would insert it.
		// A stored row with id 17 yields Unchanged.
		if (id == 0) {
			result.setState(EntityState.New);
		} else {
			result.setState(EntityState.Unchanged);
		}

		return result;
	}
	
	/**
	 * The position of each ordinal is fixed, and createEntity reads them by index. Reordering this
	 * array without changing createEntity would swap fields.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		// Each alias must be present in the query being read, and all the list queries and
		// SelectQuery name these columns.
		int[] result =
			{reader.getOrdinal("RegisteredIdentifierId"),
				reader.getOrdinal("ValidFrom"),
				reader.getOrdinal("ValidTo"),
				reader.getOrdinal("Identifier"),
				reader.getOrdinal("RITType"),
				reader.getOrdinal("RegisteredIdentifierTypeId"),
				reader.getOrdinal("PartyId"),
				reader.getOrdinal("ValidationAlgorithmId"),
				reader.getOrdinal("RequiredRuleId"),
				reader.getOrdinal("EnabledRuleId"),
				reader.getOrdinal("PartyRoleId"),
				reader.getOrdinal("IsAssignedToPartyRole"),
				reader.getOrdinal("ValidationRuleSetId")
				};

		return result;
	}

	/**
	 * Builds the named parameters shared by InsertQuery and UpdateQuery. The id comes in
	 * separately, since insertEntity may have just drawn it from the table pool.
	 */
	private List<DbParameter> createParams(RegisteredIdentifier item,
			Integer id) {
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>(); 
		DbParameterSingleValue identifierId = createParameter("@RegisteredIdentifierId", DbType.Integer, id);
		parameterList.add(identifierId);
		DbParameterSingleValue validFrom;

		if (item.getValidFrom() == null) {
			validFrom = createParameter("@ValidFrom", DbType.DateTime, null);
		} else {
			validFrom = createParameter("@ValidFrom", DbType.DateTime, item.getValidFrom());
		}

		parameterList.add(validFrom);

		DbParameterSingleValue validTo;

		if (item.getValidTo() == null) {
			validTo = createParameter("@ValidTo", DbType.DateTime, null);
		} else {
			validTo = createParameter("@ValidTo", DbType.DateTime, item.getValidTo());
		}

		parameterList.add(validTo);
		DbParameterSingleValue identifier = createParameter("@Identifier", DbType.Text, item.getIdentifier());
		parameterList.add(identifier);
		DbParameterSingleValue partyId = createParameter("@PartyId", DbType.Integer, item.getPartyId());
		parameterList.add(partyId);
		// The stored Type column is written from the entity's name.
		DbParameterSingleValue typeName = createParameter("@Type", DbType.Text, item.getName());
		parameterList.add(typeName);
		DbParameterSingleValue partyRoleId = createParameter("@PartyRoleId", DbType.Text, item.getPartyRoleId());
		parameterList.add(partyRoleId);
		DbParameterSingleValue registeredIdentifierTypeId = createParameter("@RegisteredIdentifierTypeId", DbType.Integer, item.getRegisteredIdentifierTypeId());
		parameterList.add(registeredIdentifierTypeId);
		DbParameterSingleValue validationRuleSetId = createParameter("@ValidationRuleSetId", DbType.Integer, item.getValidationRuleSetId());
		parameterList.add(validationRuleSetId);
		
		return parameterList;
	}
	
	/**
	 * Deletes the row with the item's id, outside any explicit transaction, and returns null so
	 * that modify returns null for deleted items.
	 */
	private RegisteredIdentifier deleteEntity(RegisteredIdentifier item)
			throws LibraryException {
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>(); 
		DbParameterSingleValue registeredIdentifierIdParam = createParameter("@RegisteredIdentifierId", DbType.Integer, item.getId());
		parameterList.add(registeredIdentifierIdParam);
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);	
		_connector.executeNonQuery(query);
		
		return null;
	}
	
	/**
	 * Inserts the item only when canBeSaved allows it. Otherwise it comes back unchanged and still
	 * in its old state. On any exception the transaction is rolled back and the exception is
	 * thrown again.
	 */
	private RegisteredIdentifier insertEntity(RegisteredIdentifier item)
			throws Exception {
		
		try {
			
			// The transaction begins only after this check, so an item that cannot be saved opens
			// no transaction.
			if (item.canBeSaved())
			{
				_connector.beginTransaction();
				Integer id = item.getId();
				// An id of 0 means no stored row yet, so a new unique id is drawn from the table
				// pool for this table and set on the item before the insert. A nonzero id is
				// inserted as it is.
				if (id == 0) {
					TablePool pool = new TablePoolRepository(null)
							.getNextUniqueId(TableName);
					id = pool.getTableUniqueId();
					item.setId(id);
				}

				DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				query.setQueryTemplate(InsertQuery);
				
				List<DbParameter> parameterList = createParams(item, id);
				query.setParameterList(parameterList);
				_connector.executeNonQuery(query);
				// The state is set to Unchanged before the commit, so a commit failure goes to the
				// catch with the item already marked Unchanged.
				item.setState(EntityState.Unchanged);
				_connector.commitTransaction();
			}
		}
		catch (Exception ex) {
			// Rolls back whatever began in this call before passing the failure on to the caller.
			_connector.rollbackTransaction();
			throw ex;
		}
		return item;
	}

	/**
	 * Overwrites the stored row with the entity's values inside a transaction, then marks the item
	 * Unchanged. On failure the transaction is rolled back and the exception rethrown.
	 */
	private RegisteredIdentifier updateEntity(RegisteredIdentifier item)
			throws Exception {
		try {
			
			_connector.beginTransaction();
			int id = item.getId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);

			List<DbParameter> parameterList = createParams(item, id);
			query.setParameterList(parameterList);
			_connector.executeNonQuery(query);
			
			// The id is the same value read before the update, so the item's id is not changed.
			item.setId(id);
			item.setState(EntityState.Unchanged);
			_connector.commitTransaction();
		}
		catch (Exception ex) {
			_connector.rollbackTransaction();
			throw ex;
		}
		return item;
	}
		
	
}
