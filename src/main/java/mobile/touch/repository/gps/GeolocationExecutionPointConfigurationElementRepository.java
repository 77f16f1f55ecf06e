/*
 * Reads the configuration package elements that apply to one geolocation definition at one
 * execution point for a given entity and entity element. getElements binds four parameters, runs
 * SelectElementsQuery on the connector from DataBaseManager, and turns each row into an element
 * through createResult. createResult reads the columns by name and passes them to createEntity. No
 * state is held between calls, and the reader is closed before the list is returned.
 */
package mobile.touch.repository.gps;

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

import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GeolocationExecutionPointConfigurationElement;

/**
 * Reads geolocation configuration package elements from the database.
 */
public class GeolocationExecutionPointConfigurationElementRepository
{
	private static final String SelectElementsQuery					= 
	"select " +
	" gcpe.GeolocationConfigurationPackageElementId, " +
	" gcpe.GeolocationExecutionPointId, " +
	" gcpe.EntityId, " +
	" gcpe.EntityElementId, " +
	" gcpe.GeolocationConfigurationPackageId" +
	" from" + 
	" dbo_GeolocationConfigurationPackageElement gcpe" + 
	" inner join dbo_GeolocationDefinition gd on gcpe.GeolocationConfigurationPackageId = gd.GeolocationConfigurationPackageId " +
	" where" +
	"	ifnull(gcpe.EntityId,@EntityId) = @EntityId" + 
	" and ifnull(gcpe.EntityElementId,@EntityElementId) = @EntityElementId" +
	"	and gcpe.GeolocationExecutionPointId = @ExecutionPointId" + 
	" and gd.GeolocationDefinitionId = @GeolocationDefinitionId";			
	
	
	/**
	 * Reads configuration package elements for the given geolocation definition, entity and execution point.
	 */
	public List<GeolocationExecutionPointConfigurationElement> getElements(Integer geolocationDefinitionId,
		Integer entityId, Integer entityElementId, GeolocationExecutionPoint executionPoint) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// Entity and entity element ids are bound even when null; under the ifnull test, null
		// values match no rows.
		DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", 
				DbType.Integer, entityId);
		parameterList.add(entityIdParam);	
		DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", 
				DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
		// A null execution point is bound as a null id, and because the query compares with plain
		// =, that call returns an empty list.
		Integer executionPointId;
		if (executionPoint != null)
			executionPointId = executionPoint.getValue();
		else
			executionPointId = null;
		DbParameterSingleValue executionPointParam = new DbParameterSingleValue("@ExecutionPointId",
				DbType.Integer, executionPointId);
		parameterList.add(executionPointParam);
		// The definition id picks which package's elements are returned, through the join on
		// GeolocationConfigurationPackageId.
		DbParameterSingleValue geolocationDefinitionParam = new DbParameterSingleValue("@GeolocationDefinitionId",
				DbType.Integer, geolocationDefinitionId);
		parameterList.add(geolocationDefinitionParam);
		
		query.setQueryTemplate(SelectElementsQuery);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector =  dbManager.getDbConnector();
		
		IDataReader reader = connector.executeReader(query);
		List<GeolocationExecutionPointConfigurationElement>result = new ArrayList<GeolocationExecutionPointConfigurationElement>();
		
		// Each matching element row becomes one entity; with no matches the method returns an
		// empty list, not null.
		while (reader.nextResult())
		{
			GeolocationExecutionPointConfigurationElement entity = createResult(reader);
			result.add(entity);
		}
		
		reader.close();
		
		return result;
	}

	/**
	 * Creates a configuration element from the given values. 
	 */
	private GeolocationExecutionPointConfigurationElement createEntity(
			Integer geolocationConfigurationPackageElementId,
			Integer geolocationConfigurationPackageId,
			Integer geolocationExecutionPointId,
			Integer entityId, Integer entityElementId)
	{
		// The parameter order here (element id, package id, execution point id, entity id, element
		// id) differs from the SELECT column order, and createResult passes values in this order.
		GeolocationExecutionPointConfigurationElement result = new GeolocationExecutionPointConfigurationElement();
		result.setId(geolocationConfigurationPackageElementId);
		result.setGeolocationConfigurationPackageId(geolocationConfigurationPackageId);
		result.setGeolocationExecutionPointId(geolocationExecutionPointId);
		result.setEntityId(entityId);
		result.setEntityElementId(entityElementId);
		return result;
	}

	/**
	 * Reads data from reader and creates result object. 
	 */
	private GeolocationExecutionPointConfigurationElement createResult(IDataReader reader)
	{
		// Columns are looked up by name, so the different order in SelectElementsQuery does not
		// affect the mapping.
		int geolocationConfigurationPackageElementIdx = reader.getOrdinal("GeolocationConfigurationPackageElementId");
		int geolocationConfigurationPackageIdx = reader.getOrdinal("GeolocationConfigurationPackageId");
		int geolocationExecutionPointIdx = reader.getOrdinal("GeolocationExecutionPointId");
		int entityIdx = reader.getOrdinal("EntityId");
		int entityElementIdx = reader.getOrdinal("EntityElementId");
		
		// Each id is checked with isDBNull before getInt32 so that a NULL becomes a null Integer.
		// EntityId and EntityElementId can be NULL on elements the query treated as wildcards.
		Integer geolocationConfigurationPackageElementId;
		if (reader.isDBNull(geolocationConfigurationPackageElementIdx))
			geolocationConfigurationPackageElementId = null;
		else
			geolocationConfigurationPackageElementId = reader.getInt32(geolocationConfigurationPackageElementIdx);
		
		Integer geolocationConfigurationPackageId;
		if (reader.isDBNull(geolocationConfigurationPackageIdx))
			geolocationConfigurationPackageId = null;
		else
			geolocationConfigurationPackageId = reader.getInt32(geolocationConfigurationPackageIdx);
		
		Integer geolocationExecutionPointId;
		if (reader.isDBNull(geolocationExecutionPointIdx))
			geolocationExecutionPointId = null;
		else
			geolocationExecutionPointId = reader.getInt32(geolocationExecutionPointIdx);

		Integer entityId;
		if (reader.isDBNull(entityIdx))
			entityId = null;
		else
			entityId = reader.getInt32(entityIdx);
		
		// EntityElementId gets the same null check inline within the createEntity call.
		GeolocationExecutionPointConfigurationElement result = createEntity(geolocationConfigurationPackageElementId, 
		geolocationConfigurationPackageId, geolocationExecutionPointId, entityId, reader.isDBNull(entityElementIdx) ? 
		null : reader.getInt32(entityElementIdx));
		
		return result;
	}
		
}
