/*
 * Loads GeolocationDefinition entities from dbo_GeolocationDefinition in four ways: by id, all
 * rows, rows whose schedule covers a given date, and rows reached through configuration package
 * elements of an execution point with an active schedule. Each public method binds named
 * parameters to a DbExecuteSingleQuery and runs it on the connector obtained from
 * DataBaseManager.getInstance(). It then maps each row through createResult, which looks columns
 * up by name and passes the values to createEntity. The repository holds no state between calls,
 * and each method closes its reader before returning.
 */
package mobile.touch.repository.gps;

import zallatia.common.Date;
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

import mobile.touch.domain.entity.gps.GeolocationDefinition;
import mobile.touch.domain.entity.gps.GeolocationType;

/**
 * Reads geolocation definitions from the database.
 */
public class GeolocationDefinitionRepository
{
	/**
	 * Selects the eight columns that createResult looks up by name, with no WHERE clause, so every
	 * definition row comes back.
	 */
	private static final String SelectAllQuery				= 
	"SELECT" +
	" GeolocationDefinitionId," +
	" GeolocationTypeId," +
	" Name," +
	" GeolocationModeId," +
	" GeolocationConfigurationPackageId," +
	" ActionDefinitionAvailabilityId," +
	" AvailabilityRuleSetId," +
	" CreatorPartyRoleId" +
	" FROM dbo_GeolocationDefinition ";			
 	
	private static final String SelectDefinitionsForScheduleQuery = 
	"SELECT gd.GeolocationDefinitionId, gd.GeolocationTypeId, gd.Name, gd.GeolocationModeId," +
	" gd.GeolocationConfigurationPackageId, gd.ActionDefinitionAvailabilityId, gd.AvailabilityRuleSetId, gd.CreatorPartyRoleId" +
	" FROM dbo_GeolocationDefinition gd " + 
	" inner join dbo_ActionDefinitionSchedule ads ON ads.EntityId = 309 /*EntityTypeGeolocationDefinition*/" + 
	" and ads.ActionDefinitionId = gd.GeolocationDefinitionId AND datetime(@DateInitiated) BETWEEN datetime(ads.DateStart)" +
	" AND datetime(ifnull(ads.DateEnd, @DateInitiated))" +
	" order by gd.GeolocationTypeId, gd.GeolocationModeId DESC";
	
	private static final String SelectForActionQuery = 
	"select " +
	" gcpe.GeolocationConfigurationPackageElementId, " +
	" gcpe.GeolocationExecutionPointId, " +
	" gcpe.EntityId, " +
	" gcpe.EntityElementId, " +
	" gcpe.GeolocationConfigurationPackageId, " +
	" gd.GeolocationDefinitionId, " +
	" gd.GeolocationTypeId, " +
	" gd.Name, " +
	" gd.GeolocationModeId, " +
	" ActionDefinitionAvailabilityId, " +
	" AvailabilityRuleSetId, " +
	" gd.CreatorPartyRoleId" +
	" from " +
	" dbo_GeolocationConfigurationPackageElement gcpe " +
	" inner join dbo_GeolocationDefinition gd " + 
	" on gcpe.GeolocationConfigurationPackageId = gd.GeolocationConfigurationPackageId " +
	" inner join dbo_ActionDefinitionSchedule ads ON ads.EntityId = 309 /*EntityTypeGeolocationDefinition*/" + 
	" and ads.ActionDefinitionId = gd.GeolocationDefinitionId" + 
	" AND datetime(@DateInitiated) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @DateInitiated))" + 
	"where" +
	" gcpe.GeolocationExecutionPointId = @GeolocationExecutionPointId";

	private static final String SelectQuery				= 
	"SELECT" +
	" GeolocationDefinitionId," +
	" GeolocationTypeId," +
	" Name," +
	" GeolocationModeId," +
	" GeolocationConfigurationPackageId," +
	" ActionDefinitionAvailabilityId," +
	" AvailabilityRuleSetId," +
	" CreatorPartyRoleId" +
	" FROM dbo_GeolocationDefinition" +
	" WHERE GeolocationDefinitionId = @GeolocationDefinitionId ";			
 
	/**
	 * Read the entity defining geolocation process from the database.
	 */
	public GeolocationDefinition getGeolocationDefinition(int geolocationDefinitionId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
		// The id is bound as an integer parameter whose name matches the placeholder in
		// SelectQuery.
		DbParameterSingleValue geolocationDefinitionIdParam = new DbParameterSingleValue("@GeolocationDefinitionId", 
				DbType.Integer, geolocationDefinitionId);
		parameterList.add(geolocationDefinitionIdParam);
			
		query.setQueryTemplate(SelectQuery);
		query.setParameterList(parameterList);
			
		// The connector is fetched from DataBaseManager on every call; this class caches nothing.
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector =  dbManager.getDbConnector();
			
		IDataReader reader = connector.executeReader(query);
		// Stays null when no row matches, so callers receive null rather than an exception for an
		// unknown id.
		GeolocationDefinition entity = null;
			
		// nextResult advances to the first row and is false on an empty result, which skips the
		// mapping.
		if (reader.nextResult())
			entity = createResult(reader);
		
		reader.close();
		  
		return entity;
	}
		
	/**
	 * Read collection of geolocation process definitions for the specified geolocation execution point.
	 */
	public List<GeolocationDefinition> getGeolocationDefinitionCollection(Date date, Integer entityId, 
			Integer entityElementId, int geolocationExecutionPointId)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		// createParams supplies the entity, entity element and execution point parameters; the
		// date is added after it.
		List<DbParameter> parameterList = createParams(entityId, entityElementId, geolocationExecutionPointId);
		// The date decides which schedule rows count as active in SelectForActionQuery.
		parameterList.add(new DbParameterSingleValue("@DateInitiated", DbType.DateTime, date));
			
		query.setQueryTemplate(SelectForActionQuery);
		query.setParameterList(parameterList);
			
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector =  dbManager.getDbConnector();
			
		IDataReader reader = connector.executeReader(query);
		List<GeolocationDefinition> geolocationDefinitionCollection = new ArrayList<GeolocationDefinition>();
			
		// Each joined row yields one entity, in the order the database returns them, since this
		// query has no ORDER BY; no match gives an empty list, never null.
		while (reader.nextResult())
		{
			GeolocationDefinition entity = createResult(reader);
			geolocationDefinitionCollection.add(entity);
		}
			
		reader.close();
		  
		return geolocationDefinitionCollection;
	}
		
	/**
	 * Reads from database the list containing all geolocation processes definition.
	 */	
	public List<GeolocationDefinition> getGeolocationDefinitionCollection() throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
		// SelectAllQuery has no placeholders, so the parameter list stays empty.
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
		query.setQueryTemplate(SelectAllQuery);
		query.setParameterList(parameterList);
			
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector =  dbManager.getDbConnector();
			
		IDataReader reader = connector.executeReader(query);
		List<GeolocationDefinition> geolocationDefinitionCollection = new ArrayList<GeolocationDefinition>();
			
		// Every table row becomes one entity; an empty table yields an empty list.
		while (reader.nextResult())
		{
			GeolocationDefinition entity = createResult(reader);
			geolocationDefinitionCollection.add(entity);
		}
			
		reader.close();
		  
		return geolocationDefinitionCollection;
	}
	
	/**
	 * Reads geolocation process definitions scheduled for the given date.
	 */
	public List<GeolocationDefinition> getGeolocationDefinitionForSchedule(Date date) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
		// A single parameter serves both uses of @DateInitiated in the query: the value tested and
		// the fallback for a missing DateEnd.
		DbParameterSingleValue dateInitiatedParam = new DbParameterSingleValue("@DateInitiated", 
				DbType.DateTime, date);
		parameterList.add(dateInitiatedParam);
			
		query.setQueryTemplate(SelectDefinitionsForScheduleQuery);
		query.setParameterList(parameterList);
			
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector =  dbManager.getDbConnector();
			
		IDataReader reader = connector.executeReader(query);
		List<GeolocationDefinition> geolocationDefinitionCollection = new ArrayList<GeolocationDefinition>();
			
		// The list keeps the query's sort order. For example, rows (type 2, mode 1), (type 1, mode
		// 1) and (type 1, mode 2) come back as (1,2), (1,1), (2,1).
		while (reader.nextResult())
		{
			GeolocationDefinition entity = createResult(reader);
			geolocationDefinitionCollection.add(entity);
		}
			
		reader.close();
		  
		return geolocationDefinitionCollection;
	}
		
	/**
	 * Creates a geolocation definition from the given values. 
	 */
	private GeolocationDefinition createEntity(Integer geolocationDefinitionId, GeolocationType geolocationType, 
	String name, Integer geolocationModeId, Integer geolocationConfigurationPackageId, 
	Integer actionDefinitionAvailabilityId, Integer availabilityRuleSetId, Integer creatorPartyRoleId)
	{
		// Copies each argument unchanged through a setter, so nulls produced by createResult reach
		// the entity as they are.
		GeolocationDefinition result = new GeolocationDefinition();
		result.setId(geolocationDefinitionId);
		result.setGeolocationType(geolocationType);
		result.setName(name);
		result.setGeolocationModeId(geolocationModeId);
		result.setGeolocationConfigurationPackageId(geolocationConfigurationPackageId);
		result.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
		result.setAvailabilityRuleSetId(availabilityRuleSetId);
		result.setCreatorPartyRoleId(creatorPartyRoleId);
		
		return result;
	}
	
	/**
	 * Creates table of parameters for reading from database.
	 */
	private List<DbParameter> createParams(Integer entityId, Integer entityElementId, int geolocationExecutionPointId)
	{
		// entityId and entityElementId are boxed and may be null, while the execution point id is
		// a primitive int and so always carries a value.
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
		DbParameterSingleValue param = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
		parameterList.add(param);
		DbParameterSingleValue param1 = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(param1);
		DbParameterSingleValue param2 = new DbParameterSingleValue("@GeolocationExecutionPointId", 
				DbType.Integer, geolocationExecutionPointId);
		parameterList.add(param2);
		
		return parameterList;
	}
		
	/**
	 * Reads data from reader and creates result object. 
	 */
	private GeolocationDefinition createResult(IDataReader reader)
	{
		// Positions are resolved by column name for every row, so the mapping also fits
		// SelectForActionQuery, whose extra columns change the column order.
		int geolocationDefinitionIdx = reader.getOrdinal("GeolocationDefinitionId");
		int geolocationTypeIdx = reader.getOrdinal("GeolocationTypeId");
		int nameIdx = reader.getOrdinal("Name");
		int geolocationModeIdx = reader.getOrdinal("GeolocationModeId");
		int geolocationConfigurationPackageIdx = reader.getOrdinal("GeolocationConfigurationPackageId");
		int actionDefinitionAvailabilityIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
		int availabilityRuleSetIdx = reader.getOrdinal("AvailabilityRuleSetId");
		int creatorPartyRoleIdx = reader.getOrdinal("CreatorPartyRoleId");
		
		Integer geolocationDefinitionId;
		// isDBNull is checked before getInt32 so that a NULL id becomes a null Integer rather than
		// a number; the mode, package, availability, rule set and creator columns follow the same
		// pattern.
		if (reader.isDBNull(geolocationDefinitionIdx))
			geolocationDefinitionId = null;
		else
			geolocationDefinitionId = reader.getInt32(geolocationDefinitionIdx);
		
		Integer geolocationTypeId = reader.getInt32(geolocationTypeIdx);
		// The numeric type id is turned into the GeolocationType value that the entity stores
		// instead of the raw id.
		GeolocationType geolocationType = GeolocationType.getType(geolocationTypeId);

		String name = reader.getString(nameIdx);
		
		Integer geolocationModeId;
		if (reader.isDBNull(geolocationModeIdx))
			geolocationModeId = null;	
		else
			geolocationModeId = reader.getInt32(geolocationModeIdx);
		
		Integer geolocationConfigurationPackageId;
		if (reader.isDBNull(geolocationConfigurationPackageIdx))
			geolocationConfigurationPackageId = null;
		else
			geolocationConfigurationPackageId = reader.getInt32(geolocationConfigurationPackageIdx);

		Integer actionDefinitionAvailabilityId;
		if (reader.isDBNull(actionDefinitionAvailabilityIdx))
			actionDefinitionAvailabilityId = null;	
		else
			actionDefinitionAvailabilityId = reader.getInt32(actionDefinitionAvailabilityIdx);

		Integer availabilityRuleSetId;
		if (reader.isDBNull(availabilityRuleSetIdx))
			availabilityRuleSetId = null;	
		else
			availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdx);
		
		// The creator id gets the same null check inline inside the argument list.
		GeolocationDefinition result = createEntity(geolocationDefinitionId, geolocationType, 
		name, geolocationModeId, geolocationConfigurationPackageId,	actionDefinitionAvailabilityId, 
		availabilityRuleSetId, reader.isDBNull(creatorPartyRoleIdx) ? null : reader.getInt32(creatorPartyRoleIdx));

		return result;
	}
}
