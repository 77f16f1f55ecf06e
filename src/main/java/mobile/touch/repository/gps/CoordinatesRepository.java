/*
 * Reads and writes rows of the coordinates table. Rows are reached either through an address-geo
 * link or through a party address link. New row ids come from the table pool. Every write method
 * runs in a connector transaction and rolls back and rethrows on any exception. Reads fetch a
 * connector from the database manager on each call and return null when no row exists or latitude
 * or longitude is null.
 */
package mobile.touch.repository.gps;

import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.gps.GeolocationLog;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.repository.party.PartyAddressRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class CoordinatesRepository
{
	/**
	 * Selector values for the type argument of upadteCooridinates, choosing which single column is
	 * updated.
	 */
	public static final int Latitude = 1249;
	
	public static final int Longitude = 1250;
	
	private static final String SelectQueryForAddress =
			"SELECT coor.CoordinatesId AS CoordinatesId, coor.Latitude AS Latitude, coor.Longitude AS Longitude, coor.Ratio AS Ratio " +
					"FROM dbo_Coordinates coor " +
					"INNER JOIN dbo_AddressGeo adg ON adg.CoordinatesId = coor.CoordinatesId " +
					"WHERE adg.AddressGeoId = @AddressGeoId ";
	
	/**
	 * The party address AddressId column holds the coordinates id here, so the join returns the
	 * coordinates linked to a party.
	 */
	private static final String SelectForUserQuery =
			"SELECT " +
				"\tcoor.Latitude AS Latitude, "+
				"\tcoor.Longitude AS Longitude, "+
				"\tcoor.Ratio AS Ratio "+
			"FROM "+
				"\tdbo_Coordinates coor "+
				"\tinner join dbo_PartyAddress pa on pa.EntityId = 48 and pa.AddressId = coor.CoordinatesId "+
			"WHERE "+
				"\tpa.PartyId = @PartyId ";
	
	private static final String InsertQuery =
			"insert into "+
				"\tdbo_Coordinates ("+
					"\tCoordinatesId, "+
					"\tLatitude, "+
					"\tLongitude, "+
					"\tRatio) "+
			"values "+
				"\t(@CoordinatesId, "+
				"\t@Latitude, "+
				"\t@Longitude, "+
				"\t@Ratio)";

	private static final String UpdateQuery =
			" update "+
				"\tdbo_Coordinates "+
			" set"+
				"\tLatitude = @Latitude, "+
				"\tLongitude = @Longitude, "+
				"\tRatio = @Ratio "+
			" where "+
				"\tCoordinatesId = @CoordinatesId ";
	
	private static final String UpdateLatitudeQuery =
			" update "+
				"\tdbo_Coordinates "+
			" set"+
				"\tLatitude = @Latitude "+
			" where "+
				"\tCoordinatesId = @CoordinatesId ";
	
	private static final String UpdateLongitudeQuery =
			" update "+
				"\tdbo_Coordinates "+
			" set"+
				"\tLongitude = @Longitude "+
			" where "+
				"\tCoordinatesId = @CoordinatesId ";
	
	private static final String TableName = "dbo_Coordinates";

	private IDbConnector _connector;
	
	public CoordinatesRepository()
		throws Exception
	{
		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();		
	}
	
	/**
	 * The argument is matched against AddressGeoId, not CoordinatesId. It therefore returns the
	 * coordinates linked to that address-geo row.
	 */
	public Coordinate getCoordinate(int coordinateId) throws Exception 
	{
		Coordinate result = null;
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue algorithmIdParam = new DbParameterSingleValue("@AddressGeoId",
				DbType.Integer, coordinateId);
		parameterList.add(algorithmIdParam);
		query.setQueryTemplate(SelectQueryForAddress);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		IDataReader reader = connector.executeReader(query);
		
		if (reader.nextResult())
		{
			result = createResult(reader);
		}
		
		reader.close();
		
		return result;
	}

	/**
	 * Always inserts a new coordinates row. When the log carries a non-null, non-zero address-geo
	 * id, that address is loaded. It gets the latitude and longitude as strings plus the new
	 * coordinates id, then is persisted in the same transaction. A zero id skips the address
	 * update.
	 */
	public void insertCooridinates(GeolocationLog item)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

			TablePool tablePool = tablePoolRepository.getNextUniqueId(CoordinatesRepository.TableName);

			int coordinateId = tablePool.getTableUniqueId();
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(CoordinatesRepository.InsertQuery);
			List<DbParameter> parameterList = this.createParams(item, coordinateId);
			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);

			Integer addressGeoId = item.getAddressGeoId();

			if (addressGeoId != null)
			{
				boolean isNew = addressGeoId.equals(0);
				if (isNew == false)
				{
					GeographicAddress geographicAddress = GeographicAddress.find(addressGeoId);
					geographicAddress.setLatitude(String.valueOf(item.getLatitude()));
					geographicAddress.setLongitude(String.valueOf(item.getLongitude()));
					geographicAddress.setCoordinatesId(coordinateId);
					geographicAddress.persist();
				}
			}
			this._connector.commitTransaction();

		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * The user's party role is used when tracking starts or the log has no party role. Otherwise
	 * the log's own party role picks the party.
	 */
	public int insertOrReplaceCooridinates(GeolocationLog item, boolean newCoordinateStartTrackingLocation)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			int coordinateId = 0;

			Integer partyId = null;

			PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);

			PartyAddressRepository partyAddressRepository;

			if (newCoordinateStartTrackingLocation == true || item.getPartyRoleId() == null)
			{
				partyId = partyRoleRepository.findPartyId(item.getUserPartyRoleId());				
			}
			else
			{
				partyId = partyRoleRepository.findPartyId(item.getPartyRoleId());
			}

			partyAddressRepository = new PartyAddressRepository(EntityType.Coordinate.getValue());
			// The pair's first value is the party address link id and the second is the
			// coordinates id. A missing pair, or a second value that is null or 0, means the party
			// has no coordinates yet.
			Pair<Integer, Integer> partyAddress = partyAddressRepository.findCoordinates(partyId);

			String useName = Dictionary.getInstance().translate("1c285577-a7b5-4646-b72a-f6bb1d56a8ea",
					"Adres domowy", ContextType.UserMessage);

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			if (partyAddress == null || partyAddress.second == null || partyAddress.second == 0)
			{
				TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
				TablePool tablePool = tablePoolRepository.getNextUniqueId(CoordinatesRepository.TableName);
				coordinateId = tablePool.getTableUniqueId();
				// Takes a new id, creates a new link to it under the translated name and inserts
				// the coordinates row. The id is returned to the caller.
				partyAddressRepository.modifyLink(EntityState.New, coordinateId , partyId, useName, 1);
				query.setQueryTemplate(CoordinatesRepository.InsertQuery);
				List<DbParameter> parameterList = this.createParams(item, coordinateId);
				query.setParameterList(parameterList);
				this._connector.executeNonQuery(query);
			}
			else
			{
				// Keeps the existing coordinates id, updates the link found by its link id, and
				// overwrites latitude, longitude and ratio.
				coordinateId = partyAddress.second;
				query.setQueryTemplate(CoordinatesRepository.UpdateQuery);
				partyAddressRepository.modifyLink(EntityState.Changed, partyAddress.first, partyId, useName, 1);
				List<DbParameter> parameterList = this.createParams(item, coordinateId);
				query.setParameterList(parameterList);
				this._connector.executeNonQuery(query);
			}
			// Queued link changes are committed before the connector transaction, so they fall
			// inside it.
			partyAddressRepository.commit();
			this._connector.commitTransaction();
			return coordinateId;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}	
	}

	public Coordinate loadUserCoordinate(Integer userPartyRoleId) throws Exception 
	{
		Coordinate result = null;
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue algorithmIdParam = new DbParameterSingleValue("@PartyId",
				DbType.Integer, userPartyRoleId);
		parameterList.add(algorithmIdParam);
		query.setQueryTemplate(SelectForUserQuery);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		IDataReader reader = connector.executeReader(query);
		
		if (reader.nextResult())
		{
			int latitudeInx = reader.getOrdinal("Latitude");
			int longitudeInx = reader.getOrdinal("Longitude");
			int ratioInx = reader.getOrdinal("Ratio");

			Double latitude = reader.getNDouble(latitudeInx);
			Double longtitude = reader.getNDouble(longitudeInx);
			Integer ratio = reader.getNInt32(ratioInx);

			if (latitude != null && longtitude != null)
			{
				result = new Coordinate();
				result.setLatitude(latitude);
				result.setLongitude(longtitude);
				result.setRatio(ratio);
			}
		}
		
		reader.close();
		
		return result;
	}

	/**
	 * Same query as loadUserCoordinate, but it returns only latitude and longitude as BigDecimal
	 * values in a pair and ignores ratio.
	 */
	public Pair<BigDecimal, BigDecimal> loadUserLocation(Integer userPartyRoleId) throws Exception 
	{
		Pair<BigDecimal, BigDecimal> result = null;
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue algorithmIdParam = new DbParameterSingleValue("@PartyId",
				DbType.Integer, userPartyRoleId);
		parameterList.add(algorithmIdParam);
		query.setQueryTemplate(SelectForUserQuery);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		IDataReader reader = connector.executeReader(query);
		
		if (reader.nextResult())
		{
			int latitudeInx = reader.getOrdinal("Latitude");
			int longitudeInx = reader.getOrdinal("Longitude");

			BigDecimal latitude = reader.getNReal(latitudeInx);
			BigDecimal longtitude = reader.getNReal(longitudeInx);

			if (latitude != null && longtitude != null)
			{
				result = new Pair<BigDecimal, BigDecimal>(latitude, longtitude);
			}
		}
		
		reader.close();
		
		return result;
	}
	
	/**
	 * type selects whether the text value goes into Latitude or Longitude. The id parameter is
	 * added after the branch for either column.
	 */
	public void upadteCooridinates(int coordinateId, String item, int type)
			throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			PartyAddressRepository partyRepo = new PartyAddressRepository(EntityType.Coordinate.getValue());
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			if (type == Latitude)
			{
				query.setQueryTemplate(CoordinatesRepository.UpdateLatitudeQuery);
				query.addSingleParameter("@Latitude", DbType.Text, item);
				partyRepo.commit();
			}
			else if (type == Longitude)
			{
				query.setQueryTemplate(CoordinatesRepository.UpdateLongitudeQuery);
				query.addSingleParameter("@Longitude", DbType.Text, item);
				partyRepo.commit();
			}
			query.addSingleParameter("@CoordinatesId", DbType.Integer, coordinateId);
			this._connector.executeNonQuery(query);
			this._connector.commitTransaction();

		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * Builds the parameters shared by InsertQuery and UpdateQuery. The id, latitude and longitude
	 * come from the log, and ratio is bound as Integer.
	 */
	private List<DbParameter> createParams(GeolocationLog item, int coordinateId)
	{
		List<DbParameter> parameters = new ArrayList<DbParameter>();

		DbParameterSingleValue id = new DbParameterSingleValue("@CoordinatesId", DbType.Integer, coordinateId);
		parameters.add(id);

        DbParameterSingleValue latitude = new DbParameterSingleValue("@Latitude", DbType.Real, item.getLatitude());
        parameters.add(latitude);

        DbParameterSingleValue longitude = new DbParameterSingleValue("@Longitude", DbType.Real, item.getLongitude());
        parameters.add(longitude);

        DbParameterSingleValue ratio = new DbParameterSingleValue("@Ratio", DbType.Integer, item.getRatio());
        parameters.add(ratio);

		return parameters;
	}
	
	/**
	 * Expects a row from SelectQueryForAddress. Returns null unless both latitude and longitude
	 * are present, while id and ratio may be null.
	 */
	private Coordinate createResult(IDataReader reader)
	{
		int coordinatesIdx = reader.getOrdinal("CoordinatesId");
		int latitudeInx = reader.getOrdinal("Latitude");
		int longitudeInx = reader.getOrdinal("Longitude");
		int ratioInx = reader.getOrdinal("Ratio");
		
		Integer coordinateId = reader.getNInt32(coordinatesIdx);
		Double latitude = reader.getNDouble(latitudeInx);
		Double longtitude = reader.getNDouble(longitudeInx);
		Integer ratio = reader.getNInt32(ratioInx);
		
		Coordinate result = null;
		
		if (latitude != null && longtitude != null)
		{
			result = new Coordinate();
			result.setId(coordinateId);
			result.setLatitude(latitude);
			result.setLongitude(longtitude);
			result.setRatio(ratio);
		}
		
		return result;
	}
}
