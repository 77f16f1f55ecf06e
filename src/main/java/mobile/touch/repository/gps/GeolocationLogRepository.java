/*
 * Stores and reads GPS log rows in the dbo_GeolocationLog table for one device database, using the
 * connector inherited from GenericBaseDbEntityRepository. Reads go through find or
 * findGeolocationLog, which run a parameterised SELECT and copy the first row into a
 * GeolocationLog through fillEntityWithData. Writes go through modify, which picks insert, update
 * or delete from the entity's state inside a transaction. Inserts, and updates of logs flagged by
 * isTmpLog, also pass an Ok-status log to a CoordinatesRepository. The checkIf methods and
 * deleteCollection run standalone count and delete queries keyed by EntityElementId.
 */
package mobile.touch.repository.gps;

import android.annotation.SuppressLint;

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
import java.util.List;

import mobile.touch.domain.entity.gps.GeolocationLog;
import mobile.touch.domain.entity.gps.GeolocationStatus;
import mobile.touch.domain.entity.gps.GeolocationType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class GeolocationLogRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{	
	private static final String TableName = "dbo_GeolocationLog";
	
	private static final String SelectQuery =  
		"SELECT GeolocationLogId, GeolocationTypeId, UserPartyRoleId, Date, Latitude, Longitude, Ratio, GeolocationExecutionPointId, " +
			"GeolocationStatusId, AddressGeoId, EntityId, EntityElementId, Distance " +
		"FROM dbo_GeolocationLog " +
		"WHERE GeolocationLogId = @GeolocationLogId ";
	
	/**
	 * Matches every log attached to one entity element whose type id is 2; findGeolocationLog
	 * keeps only the first returned row.
	 */
	private static final String SelectGeolocationLogForEntityQuery =  
			"SELECT GeolocationLogId, GeolocationTypeId, UserPartyRoleId, Date, Latitude, Longitude, Ratio, GeolocationExecutionPointId, " +
				"GeolocationStatusId, AddressGeoId, EntityId, EntityElementId, Distance " +
			"FROM dbo_GeolocationLog " +
			"WHERE EntityId = @EntityId and EntityElementId = @EntityElementId and GeolocationTypeId = 2";
	
	/**
	 * Overwrites every column except the key, so createParams must supply all twelve values,
	 * including nulls, on each update.
	 */
	private static final String UpdateQuery =  
		"UPDATE dbo_GeolocationLog " +
		"SET GeolocationTypeId = @GeolocationTypeId, UserPartyRoleId = @UserPartyRoleId, Date = @Date, Latitude = @Latitude, " +
			"Longitude = @Longitude, Ratio = @Ratio, GeolocationExecutionPointId = @GeolocationExecutionPointId, " +
			"GeolocationStatusId = @GeolocationStatusId, AddressGeoId = @AddressGeoId, EntityId = @EntityId, " +
			"EntityElementId = @EntityElementId, Distance = @Distance " +
		"WHERE GeolocationLogId = @GeolocationLogId ";
	
	private static final String InsertQuery =  
		"INSERT INTO dbo_GeolocationLog ( GeolocationLogId, GeolocationTypeId, UserPartyRoleId, Date, Latitude, Longitude, Ratio, GeolocationExecutionPointId, " +
			"GeolocationStatusId, AddressGeoId, EntityId, EntityElementId, Distance ) " +
			"VALUES  ( @GeolocationLogId, @GeolocationTypeId, @UserPartyRoleId, @Date, @Latitude, @Longitude, @Ratio, @GeolocationExecutionPointId, " +
			"@GeolocationStatusId, @AddressGeoId, @EntityId, @EntityElementId, @Distance ) ";

	private static final String DeleteQuery =  
		"delete from dbo_GeolocationLog where GeolocationLogId = @GeolocationLogId";
	
	private static final String CheckIfCarEventEntityExistsQuery =
			"SELECT COUNT(CarEventId) FROM dbo_CarEvent WHERE CarEventId = @EntityElementId;";
	
	private static final String CheckIfCommunicationEntityExistsQuery =
			"SELECT COUNT(CommunicationId) FROM dbo_Communication WHERE CommunicationId = @EntityElementId;";

	private static final String CheckIfDocumentEntityExistsQuery =
			"SELECT COUNT(DocumentId) FROM dbo_Document WHERE DocumentId = @EntityElementId;";

	private static final String CheckIfSurveyEntityExistsQuery =
			"SELECT COUNT(SurveyId) FROM dbo_Survey WHERE SurveyId = @EntityElementId;";
	
	private static final String DeleteCollectionQuery =   
			"delete from "+
			"\tdbo_GeolocationLog "+
			"WHERE "+
			"\tEntityId = @EntityId "+
			"\tand EntityElementId = @EntityElementId " +
			"  and GeolocationTypeId != @GeolocationTypeId" +
			"\tand SynchState = 2 ";
	
	/**
	 * Repozytorium do zapisu koordynat
	 */
	private CoordinatesRepository _coordinatesRepository = null;
	
	/**
	 * Builds the coordinates helper once, so every later insert and update of this repository
	 * writes coordinates through the same instance.
	 */
	public GeolocationLogRepository(RepositoryIdentity repositoryIdentity)
			throws Exception
	{
		super(repositoryIdentity);		
		this._coordinatesRepository = new CoordinatesRepository();
	}
	
	public boolean checkIfCarEventExists(Integer entityElementId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
				
		query.setQueryTemplate(CheckIfCarEventEntityExistsQuery);
		query.setParameterList(parameterList);
		
		// executeScalar returns the COUNT as an Object; a null result, meaning no value came back,
		// is treated like a zero count.
		Object count = this._connector.executeScalar(query);
		if (count != null && ((Number) count).intValue() > 0)
			return true;
		else
			return false;
	}
	
	public boolean checkIfCommunicationExists(Integer entityElementId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
				
		query.setQueryTemplate(CheckIfCommunicationEntityExistsQuery);
		query.setParameterList(parameterList);
		
		Object count = this._connector.executeScalar(query);
		if (count != null && ((Number) count).intValue() > 0)
			return true;
		else
			return false;
	}
	
	public boolean checkIfDocumentExists(Integer entityElementId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
				
		query.setQueryTemplate(CheckIfDocumentEntityExistsQuery);
		query.setParameterList(parameterList);
		
		Object count = this._connector.executeScalar(query);
		if (count != null && ((Number) count).intValue() > 0)
			return true;
		else
			return false;
	}
	
	public boolean checkIfSurveyExists(Integer entityElementId)
			throws LibraryException
	{
		// Starts as false, so a null scalar leaves the answer false without entering the
		// comparison below.
		boolean result = false;
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
				
		query.setQueryTemplate(CheckIfSurveyEntityExistsQuery);
		query.setParameterList(parameterList);
		
		// Unlike the three checks above, the scalar is cast straight to Integer rather than read
		// through Number.
		Integer intResult = (Integer) this._connector.executeScalar(query);
		if (intResult != null)
		{
			if (intResult > 0)
				result = true;
			else
				result = false;
		}
		
		return result;
	}
	
	
	/**
	 * Metoda usuwa geolokalicaję dla przekazanego obiektu i parametru.
	 * 
	 * @param entityId
	 * 			ID obiektu
	 * @param entityElementId
	 * 			ID parametru
	 * @throws Exception
	 */
	public void deleteCollection(Integer entityId, Integer entityElementId)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
		parameterList.add(entityIdParam);
		
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElementIdParam);
		
		// The excluded type is taken from GeolocationType.GeolocationRequest, so logs of that type
		// survive the delete while other synchronised logs of the element are removed.
		Integer geolocationTypeId = GeolocationType.GeolocationRequest.getValue();
		DbParameterSingleValue geolocationTypeIdParam = this.createParameter("@GeolocationTypeId", DbType.Integer, geolocationTypeId);
		parameterList.add(geolocationTypeIdParam);
		
		query.setQueryTemplate(DeleteCollectionQuery);
		query.setParameterList(parameterList);
		
		this._connector.executeNonQuery(query);
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		IDataReader dr = this.prepareDataReader(entityIdentity);
		GeolocationLog elem = null;
		// Only the first row is read; with no row the method returns null rather than throwing.
		if (dr.nextResult())
		{
			elem = new GeolocationLog();
			try
			{
				this.fillEntityWithData(elem, dr);
			}
			catch (Exception ex)
			{
				dr.close();
				throw ex;
			}
			
			// A freshly loaded entity matches the database, so it is marked Unchanged and a later
			// modify call does nothing for it until a field changes its state.
			elem.setState(EntityState.Unchanged);
		}
				
		dr.close();
		
		return elem;
	}
	
	/**
	 * Metoda zwraca geolokalizacje przekazanego obiektu i parametru.
	 * 
	 * @param entityId
	 * 			ID obiektu
	 * @param entityElementId
	 * 			ID parametru
	 * @throws Exception
	 */
	public GeolocationLog findGeolocationLog(int entityId, int entityElementId)
		throws Exception 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue entity = this.createParameter("@EntityId", DbType.Integer, entityId);
		parameterList.add(entity);		
		
		DbParameterSingleValue entityElement = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
		parameterList.add(entityElement);
		
		query.setQueryTemplate(SelectGeolocationLogForEntityQuery);
		query.setParameterList(parameterList);
		
		// Several rows may match this query, but only the first one is mapped; it returns null
		// when none match.
		IDataReader dr = this._connector.executeReader(query);
		GeolocationLog geolocationLog = null;
		if (dr.nextResult())
		{
			geolocationLog = new GeolocationLog();
			try
			{
				this.fillEntityWithData(geolocationLog, dr);
			}
			catch (Exception ex)
			{
				dr.close();
				throw ex;
			}
			
			geolocationLog.setState(EntityState.Unchanged);
		}
		dr.close();
		
		return geolocationLog;
	}
	
	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{	
		try
		{
			// All state handling runs inside this transaction; any exception rolls it back and is
			// rethrown to the caller.
			this._connector.beginTransaction();
			
			GeolocationLog log = (GeolocationLog)item;
			
			int id = log.getId();
			// An id of 0 means the log has no key yet, so the next unique id for
			// dbo_GeolocationLog is drawn from the table pool. This happens before the state is
			// examined, so it runs for every state with id 0, though only the New branch passes
			// the id on.
			if (id == 0)
			{
				TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
				TablePool pool = tablePoolRepository.getNextUniqueId(GeolocationLogRepository.TableName);
				id = pool.getTableUniqueId();
			}
			
			switch (item.getState())
			{
				case Unchanged:
					break;
				
				case New:				
					item = this.insertEntity(log, id);
					break;
					
				case Changed:
					item = this.updateEntity(log);
					break;
				
				// deleteEntity returns null, so modify returns null for a deleted log instead of
				// the item.
				case Deleted:					
					item = this.deleteEntity(log);
					break;
					
				// Any state other than the four handled ones raises a translated LibraryException,
				// which the catch block turns into a rollback.
				default:
					throw new LibraryException(Dictionary.getInstance().translate("0560e266-1aa8-4a75-a801-0d82bc76a26f", "Nieobsługiwany stan encji.", ContextType.Error));
			}
			
			this._connector.commitTransaction();
		} 
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
		
		return item;		
	}
	
	/**
	 * The key is taken as a separate argument because insertEntity calls this before the newly
	 * drawn id has been stored on the item; updateEntity passes the item's own id.
	 */
	private List<DbParameter> createParams(GeolocationLog item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = this.createParameter("@GeolocationLogId", DbType.Integer, id);
		parameterList.add(identifier);
		
		DbParameterSingleValue geolocationLogId = this.createParameter("@GeolocationTypeId", DbType.Integer, item.getGeolocationTypeId());
		parameterList.add(geolocationLogId);
		
		DbParameterSingleValue userPartyRoleId = this.createParameter("@UserPartyRoleId", DbType.Integer, item.getUserPartyRoleId());
		parameterList.add(userPartyRoleId);
		
		DbParameterSingleValue date = this.createParameter("@Date", DbType.DateTime, item.getDate());
		parameterList.add(date);
		
		DbParameterSingleValue latitude = this.createParameter("@Latitude", DbType.Real, item.getLatitude());
		parameterList.add(latitude);
		
		DbParameterSingleValue longitude = this.createParameter("@Longitude", DbType.Real, item.getLongitude());
		parameterList.add(longitude);
		
		DbParameterSingleValue ratio = this.createParameter("@Ratio", DbType.Integer, item.getRatio());
		parameterList.add(ratio);
		
		DbParameterSingleValue geolocationExecutionPointId = this.createParameter("@GeolocationExecutionPointId", DbType.Integer, item.getGeolocationExecutionPointId());
		parameterList.add(geolocationExecutionPointId);
		
		GeolocationStatus status = item.getGeolocationStatus();
		// A null status is stored as a null GeolocationStatusId instead of failing on getValue;
		// other values are stored as their numeric value.
		Integer statusId = null;if(status!=null){statusId=status.getValue();}
		DbParameterSingleValue geolocationStatusId = this.createParameter("@GeolocationStatusId", DbType.Integer, statusId);
		parameterList.add(geolocationStatusId);
		
		DbParameterSingleValue addressGeoId = this.createParameter("@AddressGeoId", DbType.Integer, item.getAddressGeoId());
		parameterList.add(addressGeoId);
		
		DbParameterSingleValue entityId = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		parameterList.add(entityId);
		
		DbParameterSingleValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		parameterList.add(entityElementId);
		
		DbParameterSingleValue distance = this.createParameter("@Distance", DbType.Integer, item.getDistance());
		parameterList.add(distance);
		
		return parameterList;
	}
	
	private GeolocationLog deleteEntity(GeolocationLog item)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// Deletion is by primary key only, so an item with id 0 matches no row.
		DbParameterSingleValue identifier = this.createParameter("@GeolocationLogId", DbType.Integer, item.getId());
		parameterList.add(identifier);
		
		query.setQueryTemplate(GeolocationLogRepository.DeleteQuery);
		query.setParameterList(parameterList);
		
		this._connector.executeNonQuery(query);
		
		return null;
	}
	
	/**
	 * Looks up each column ordinal by name, so the order of columns in SelectQuery and
	 * SelectGeolocationLogForEntityQuery does not matter as long as all thirteen names are
	 * present.
	 */
	private void fillEntityWithData(GeolocationLog entity, IDataReader dr)
		throws Exception 
	{
		int geolocationLogIdx = dr.getOrdinal("GeolocationLogId");
		int geolocationTypeIdx = dr.getOrdinal("GeolocationTypeId");
		int userPartyRoleIdx = dr.getOrdinal("UserPartyRoleId");
		int dateIdx = dr.getOrdinal("Date");
		int latitudeIdx = dr.getOrdinal("Latitude");
		int longitudeIdx = dr.getOrdinal("Longitude");
		int ratioIdx = dr.getOrdinal("Ratio");
		int geolocationExecutionPointIdx = dr.getOrdinal("GeolocationExecutionPointId");
		int geolocationStatusIdx = dr.getOrdinal("GeolocationStatusId");
		int addressGeoIdx = dr.getOrdinal("AddressGeoId");
		int entityIdx = dr.getOrdinal("EntityId");
		int entityElementIdx = dr.getOrdinal("EntityElementId");
		int distanceIdx = dr.getOrdinal("Distance");
		
		Integer geolocationLogId = dr.getInt32(geolocationLogIdx);
		Integer geolocationTypeId = dr.getInt32(geolocationTypeIdx);
		Integer userPartyRoleId = dr.getInt32(userPartyRoleIdx);
		Date date = dr.getDateTime(dateIdx);
		// Latitude, Longitude, Ratio and Distance are read with getNDouble and getNInt32, while
		// the other columns use getInt32 and getDateTime.
		Double latitude = dr.getNDouble(latitudeIdx);
		Double longitude = dr.getNDouble(longitudeIdx);
		Integer ratio = dr.getNInt32(ratioIdx);
		Integer geolocationExecutionPointId = dr.getInt32(geolocationExecutionPointIdx);
		Integer geolocationStatusId = dr.getInt32(geolocationStatusIdx);
		Integer addressGeoId = dr.getInt32(addressGeoIdx);
		Integer entityId = dr.getInt32(entityIdx);
		Integer entityElementId = dr.getInt32(entityElementIdx);
		Integer distance = dr.getNInt32(distanceIdx);
		
		// The stored status id is turned back into the GeolocationStatus value that createParams
		// wrote out via getValue.
		GeolocationStatus status = GeolocationStatus.getType(geolocationStatusId);
		
		entity.setId(geolocationLogId);
		entity.setGeolocationTypeId(geolocationTypeId);
		entity.setUserPartyRoleId(userPartyRoleId);
		entity.setDate(date);
		entity.setLatitude(latitude);
		entity.setLongitude(longitude);
		entity.setRatio(ratio);
		entity.setGeolocationExecutionPointId(geolocationExecutionPointId);
		entity.setGeolocationStatus(status);
		// The AddressGeoId column is stored on the entity through setAddressId.
		entity.setAddressId(addressGeoId);
		entity.setEntityId(entityId);
		entity.setEntityElementId(entityElementId);
		entity.setDistance(distance);
	}
	
	@SuppressLint("DefaultLocale")
	private GeolocationLog insertEntity(GeolocationLog item, int id)
			throws Exception
	{			
		try
		{
			// This opens another transaction on the same connector while the one begun in modify
			// is still open; a failure here rolls back and rethrows, and modify then runs its own
			// rollback.
			this._connector.beginTransaction();
		
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
			query.setQueryTemplate(GeolocationLogRepository.InsertQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			
			this._connector.executeNonQuery(query);
			
			// The id is set only after the INSERT succeeds, so a failed insert leaves the item
			// without the drawn id.
			item.setId(id);	
			
			// Coordinates are saved inside the same transaction as the log row, so a failure while
			// saving them also rolls back the insert.
			this.saveCoordinates(item);
			
			item.setState(EntityState.Unchanged);
			
			Logger.logMessage(Logger.LogType.Debug, 
					String.format("Encja GeolocationLog zapisana: id=%d",item.getId()));
			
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
	 * Expects the EntityIdentity keys to contain "Id"; the caller must close the returned reader,
	 * which find does on both paths.
	 */
	private IDataReader prepareDataReader(EntityIdentity entityIdentity)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = this.createParameter("@GeolocationLogId", DbType.Integer, entityIdentity.getKeys().get("Id"));
		parameterList.add(identifier);
				
		query.setQueryTemplate(GeolocationLogRepository.SelectQuery);
		query.setParameterList(parameterList);
		
		IDataReader dr = this._connector.executeReader(query);
		return dr;
	}
	
	/**
	 * Metoda sprawdza, czy przekazany status lokalizacji to ten
	 * charakterystyczny za ustawienie nowych koordynat i jeśli tak, to je zapisuje.
	 * 
	 * @param item
	 * 			Zapisywana lokalizacja
	 * @throws Exception
	 */
	private void saveCoordinates(GeolocationLog item) 
			throws Exception
	{
		// Only an Ok status triggers a write; a null or any other status leaves the coordinates
		// untouched.
		GeolocationStatus status = item.getGeolocationStatus();
		if (status != null && status.equals(GeolocationStatus.Ok))
		{
			this._coordinatesRepository.insertCooridinates(item);
		}
	}
	
	private GeolocationLog updateEntity(GeolocationLog item)			
			throws Exception
	{
		try
		{			
			this._connector.beginTransaction();
			
			int id = item.getId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
			query.setQueryTemplate(GeolocationLogRepository.UpdateQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			
			this._connector.executeNonQuery(query);
			
			// On update, coordinates are written only for logs flagged by isTmpLog, and only if
			// saveCoordinates then finds an Ok status.
			if (item.isTmpLog())
				this.saveCoordinates(item);			
			
			// The state is reset before the commit, so if the commit throws, the item already
			// reads Unchanged even though its transaction is rolled back.
			item.setState(EntityState.Unchanged);
			
			this._connector.commitTransaction();
			
			return item;
		}
		catch(Exception ex)
		{
			this._connector.rollbackTransaction();	
			
			throw ex;
		}	
	}	
}
