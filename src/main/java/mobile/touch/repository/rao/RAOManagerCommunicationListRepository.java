/*
 * Loads, for the current user and a date range, the coordinates of customers the user has
 * communications with, grouped by day and keyed by party role id. getData runs the communication
 * query and passes the reader to fillArrayWithData, which builds one inner map per day from the
 * date-ordered rows. If getUserCoordinate then finds a coordinate for the user, getData adds the
 * user's own point under the user id on every day of the range. Both queries use the connector
 * taken in the constructor, and each reads the current user id from the application context.
 */
package mobile.touch.repository.rao;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobile.touch.domain.entity.address.Coordinate;

public class RAOManagerCommunicationListRepository
{
	/**
	 * Holds one latitude/longitude pair, either a customer's primary geo address point or the
	 * user's own coordinate.
	 */
	public static class CommunicationInfo
	{
		double _latitude;
		double _longitude;

		public CommunicationInfo(double latitude, double longitude)
		{
			this._latitude = latitude;
			this._longitude = longitude;
		}

		public double getLatitude()
		{
			return this._latitude;
		}

		public double getLongitude()
		{
			return this._longitude;
		}
	}

	private static final String SelectQuery =
			"\n select  v.Date\n" +
					"     , v.PartyRoleId\n" +
					"     , v.Latitude\n" +
					"     , v.Longitude\n" +
					" from (\n" +
					"         select  STRFTIME(\"%Y-%m-%d\",CASE\n" +
					"         \t\t\tWHEN com.DateInitiated IS NOT NULL THEN com.DateInitiated\n" +
					"         \t\t\tWHEN com.DatePlannedStart IS NOT NULL THEN com.DatePlannedStart\n" +
					"         \t\t\tELSE com.DateCreated END) as Date\n" +
					"             , pr.PartyRoleId\n" +
					"             , c.Latitude\n" +
					"             , c.Longitude\n" +
					"         from dbo_Communication com\n" +
					"             join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = com.CommunicationDefinitionId\n" +
					"                 and cd.AddressTypeEntityId = 38\n" +
					"            join dbo_PartyRole pr on pr.PartyRoleId = com.CustomerPartyRoleId\n" +
					"            join dbo_party p on p.partyid = pr.partyid\n" +
					"             join dbo_addressgeo ag on ag.AddressGeoId = p.PrimaryGeoAddressId\n" +
					"             join dbo_Coordinates c on c.CoordinatesId = ag.CoordinatesId\n" +
					"             join dbo_PartyRoleTypePossibleAddressType prtpat on prtpat.PartyRoleTypeId = pr.PartyRoleTypeId\n" +
					"             join dbo_addresstype at on at.AddressTypeId = prtpat.AddressTypeId\n" +
					"                 and at.EntityId = 38\n" +
					"\t\t\twhere (\n       \t          date(CASE\n" +
					"         \t\t\tWHEN com.DateInitiated IS NOT NULL THEN com.DateInitiated\n" +
					"         \t\t\tWHEN com.DatePlannedStart IS NOT NULL THEN com.DatePlannedStart\n" +
					"         \t\t\tELSE com.DateCreated END)\n" +
					"       \t\t  ) between date(@StartDate) and date(@EndDate)\n " +
					"\t\t\t\tand com.OwnerPartyRoleId = @UserId \n" +
					"   and not exists (\n" +
					"\t  \t\t\t\t\tselect 1\n" +
					"\t\t\t\t\t\tfrom dbo_StatusMarker sm\n" +
					"\t\t\t\t\t\twhere sm.statusId = com.CommunicationStatusId\n" +
					"\t\t\t\t\t\t\tand sm.StatusMarkerDefinitionId = 8\n" +
					"\t\t\t\t\t\tlimit 1\n" +
					"\t\t\t\t\t)\n" +
					" \t)v\n" +
					" order by v.date";

	private static final String SelectUserCoordinateQuery =
			"\n\t\t\tselect \n" +
					"\t\t\t\tcoor.Latitude as Latitude,\t\n" +
					"\t\t\t\tcoor.Longitude as Longitude\t\n" +
					"\t\t\tfrom \t\n" +
					"\t\t\t\tdbo_Coordinates coor \t\n" +
					"\t\t\t\tjoin dbo_PartyRole pr on pr.PartyRoleId = @UserId \n" +
					"\t\t\t\tjoin dbo_PartyAddress pa on pa.EntityId = 48 and pa.AddressId = coor.CoordinatesId and pa.PartyId = pr.PartyId ";


	/**
	 * Obtained once in the constructor and reused by both queries of this instance.
	 */
	private IDbConnector _connector;

	public RAOManagerCommunicationListRepository() throws Exception
	{
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}

	/**
	 * Returns day to (party role id to coordinates), and is empty when nothing matches and the
	 * user has no coordinate.
	 */
	public HashMap<Date, HashMap<Integer, CommunicationInfo>> getData(
			Date startDate,
			Date endDate)
			throws Exception
	{
		HashMap<Date, HashMap<Integer, CommunicationInfo>> result = new HashMap<Date, HashMap<Integer, CommunicationInfo>>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();

		DbParameterSingleValue startDateParam = new DbParameterSingleValue(
				"@StartDate",
				DbType.DateTime,
				startDate);

		DbParameterSingleValue endDateParam = new DbParameterSingleValue(
				"@EndDate",
				DbType.DateTime,
				endDate);

		// The same id is the query filter and, below, the key under which the user's own point is
		// stored each day.
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue userIdParam = new DbParameterSingleValue(
				"@UserId",
				DbType.Integer,
				userId);

		parameterList.add(startDateParam);
		parameterList.add(endDateParam);
		parameterList.add(userIdParam);

		query.setParameterList(parameterList);
		query.setQueryTemplate(SelectQuery);

		IDataReader reader = this._connector.executeReader(query);

		this.fillArrayWithData(reader, result);

		reader.close();

		// When this is null, the result holds only the customer rows read above.
		Coordinate userCoordinate = this.getUserCoordinate();

		if (userCoordinate != null)
		{
			Date startDateTmp = startDate.clone();
			long startDateMillis = startDate.getTime();
			long endDateMillis = endDate.getTime();
			HashMap<Integer, CommunicationInfo> communications;

			// Both ends are inclusive: a range of 1 to 3 March gives three passes. An end before
			// the start gives none.
			while (startDateMillis <= endDateMillis)
			{
				// Finding an existing day relies on Date equality between this key and the keys
				// created from the reader's Date column.
				communications = result.get(startDateTmp);

				if (communications == null)
				{
					communications = new HashMap<>();
					communications.put(userId, new CommunicationInfo(userCoordinate.getLatitude(), userCoordinate.getLongitude()));
					result.put(startDateTmp, communications);
				}
				else
				{
					// put replaces any customer entry whose party role id equals the user id on
					// that day.
					communications.put(userId, new CommunicationInfo(userCoordinate.getLatitude(), userCoordinate.getLongitude()));
				}

				// Step one calendar day in the device time zone, so the local time of day stays
				// the same across daylight-saving changes.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(startDateMillis);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				startDateMillis = calendar.getTimeInMillis();
				startDateTmp = new Date(startDateMillis);
			}
			return result;
		}

		return result;
	}

	/**
	 * Fills the map in place and relies on rows arriving in ascending date order. Rows (D1, 5),
	 * (D1, 7), (D2, 5) yield {D1: {5, 7}, D2: {5}}.
	 */
	private void fillArrayWithData(IDataReader dataReader, HashMap<Date, HashMap<Integer, CommunicationInfo>> communicationInfo)
			throws Exception
	{
		int ordDate = dataReader.getOrdinal("Date");
		int ordPartyRoleId = dataReader.getOrdinal("PartyRoleId");
		int ordLatitude = dataReader.getOrdinal("Latitude");
		int ordLongitude = dataReader.getOrdinal("Longitude");

		Date tmpDate = null;

		while (dataReader.nextResult())
		{
			Date date = dataReader.getDateTime(ordDate);
			int partyRoleId = dataReader.getInt32(ordPartyRoleId);
			double latitude = dataReader.getDouble(ordLatitude);
			double longitude = dataReader.getDouble(ordLongitude);

			// A later date than the previous row starts a fresh inner map. This also replaces any
			// map already stored under that date.
			if (tmpDate == null || date.after(tmpDate))
			{
				HashMap<Integer, CommunicationInfo> communications = new HashMap<>();
				communications.put(partyRoleId, new CommunicationInfo(latitude, longitude));
				communicationInfo.put(date, communications);
			}
			else
			{
				// An equal date reuses the map created for the first row of that day. A second row
				// for the same party role overwrites the earlier coordinates.
				communicationInfo.get(date).put(partyRoleId, new CommunicationInfo(latitude, longitude));
			}

			tmpDate = date;
		}
	}

	/**
	 * Returns null when the user has no linked coordinate. With several rows, the last one wins.
	 */
	private Coordinate getUserCoordinate()
			throws LibraryException
	{
		Coordinate result = null;

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();

		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue userIdParam = new DbParameterSingleValue(
				"@UserId",
				DbType.Integer,
				userId);

		parameterList.add(userIdParam);

		query.setParameterList(parameterList);
		query.setQueryTemplate(SelectUserCoordinateQuery);

		IDataReader reader = this._connector.executeReader(query);
		int ordLatitude = reader.getOrdinal("Latitude");
		int ordLongitude = reader.getOrdinal("Longitude");

		while (reader.nextResult())
		{
			double latitude = reader.getDouble(ordLatitude);
			double longitude = reader.getDouble(ordLongitude);

			result = new Coordinate();
			result.setLatitude(latitude);
			result.setLongitude(longitude);
		}

		reader.close();

		return result;
	}
}
