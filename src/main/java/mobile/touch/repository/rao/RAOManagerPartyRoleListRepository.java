/*
 * Builds and runs a query that returns the geo coordinates of non-historical party roles and
 * returns them keyed by party role id. The results can be narrowed to one party role, to listed
 * party role types, and to party roles with unfulfilled indicators of given definitions. getData
 * resets three StringBuilder fields, lets the prepare methods append SQL fragments to them, and
 * substitutes those fragments for the #columns#, #joins# and #where# markers in SelectQuery.
 * prepareRAOIndicatorDefinitionId has to run before prepareTaskPriorityIds and prepareImportance,
 * because it sets the table alias they write into the where clause. These fragments live in
 * fields, so getData calls on one instance must not overlap.
 */
package mobile.touch.repository.rao;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;

public class RAOManagerPartyRoleListRepository
{
	/**
	 * The two dates stay null unless an indicator join supplied StartDate and EndDate columns.
	 */
	public static class PartyRoleInfo
	{
		double _latitude;
		double _longitude;
		Date _RAOIndicatorSummaryStartDate;
		Date _RAOIndicatorSummaryEndDate;

		public PartyRoleInfo(double latitude, double longitude,
							 Date RAOIndicatorSummaryStartDate, Date RAOIndicatorSummaryEndDate)
		{
			this._latitude = latitude;
			this._longitude = longitude;
			this._RAOIndicatorSummaryStartDate = RAOIndicatorSummaryStartDate;
			this._RAOIndicatorSummaryEndDate = RAOIndicatorSummaryEndDate;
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
			"select pr.PartyRoleid\n" +
			" , c.Latitude\n" +
			" , c.Longitude\n"+
		    " #columns# \n" +
			" from dbo_partyrole pr\n" +
			" join dbo_party p on p.partyid = pr.partyid\n" +
			" join dbo_addressgeo ag on ag.AddressGeoId = p.PrimaryGeoAddressId\n" +
			" join dbo_Coordinates c on c.CoordinatesId = ag.CoordinatesId\n" +
			" join dbo_PartyRoleTypePossibleAddressType prtpat on prtpat.PartyRoleTypeId = pr.PartyRoleTypeId\n" +
			" join dbo_addresstype at on at.AddressTypeId = prtpat.AddressTypeId\n" +
			" \tand at.EntityId = 38\n" +
			" #joins# \n" +
			" where (@PartyRoleid is null or pr.PartyRoleId = @PartyRoleid)\n" +
			" and pr.isHistorical = 0\n" +
			" and pr.PartyRoleTypeId != 11 \n"+
			" #where#";

	private IDbConnector _connector;

	/**
	 * Per-call SQL fragments. getData recreates them, and prepareRAOIndicatorDefinitionId
	 * recreates the joins builder again before writing to it.
	 */
	private StringBuilder _columnsBuilder;
	private StringBuilder _joinsBuilder;

	private StringBuilder _whereBuilder;
	/**
	 * Set only by prepareRAOIndicatorDefinitionId and never reset between calls. The task priority
	 * and importance filters read it only under the same non-empty indicator list condition that
	 * sets it.
	 */
	private String _tableAlias;

	public RAOManagerPartyRoleListRepository() throws Exception
	{
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

	}

	/**
	 * partyRoleTypeIds and taskPriorityIds are comma-separated id strings. A null or empty filter
	 * argument adds no condition.
	 */
	public HashMap<Integer, PartyRoleInfo> getData(
			Integer partyRoleId,
			String partyRoleTypeIds,
			List<Object> RAOIndicatorDefinitionIdCollection,
			String taskPriorityIds,
			Integer importance,
			Date startDate,
			Date endDate)
			throws Exception
	{
		this._columnsBuilder = new StringBuilder();
		this._joinsBuilder = new StringBuilder();
		this._whereBuilder = new StringBuilder();

		HashMap<Integer, PartyRoleInfo> result = new HashMap<Integer, PartyRoleInfo>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();

		// Passing a null partyRoleId binds NULL, which makes the first where condition true for
		// every party role.
		DbParameterSingleValue productScopeIdParam = new DbParameterSingleValue(
				"@PartyRoleid",
				DbType.Integer,
				partyRoleId);
		parameterList.add(productScopeIdParam);
		// The where fragments are appended in this order: party role types, indicator dates, task
		// priorities, importance.
		this.preparePartyRoleTypeIds(partyRoleTypeIds);
		this.prepareRAOIndicatorDefinitionId(RAOIndicatorDefinitionIdCollection, startDate,
				endDate);
		this.prepareTaskPriorityIds(taskPriorityIds, RAOIndicatorDefinitionIdCollection);
		this.prepareImportance(importance, RAOIndicatorDefinitionIdCollection);

		String finalQuery = SelectQuery;

		// An empty builder turns its marker into empty text, leaving the base query unchanged.
		finalQuery = finalQuery.replace("#columns#", this._columnsBuilder.toString());
		finalQuery = finalQuery.replace("#joins#", this._joinsBuilder.toString());
		finalQuery = finalQuery.replace("#where#", this._whereBuilder.toString());

		query.setParameterList(parameterList);
		query.setQueryTemplate(finalQuery);

		IDataReader reader = this._connector.executeReader(query);

		this.fillArrayWithData(reader, result);

		reader.close();

		return result;
	}

	/**
	 * Keyed by party role id, so when the indicator join yields several rows for one party role,
	 * the last row read wins.
	 */
	private void fillArrayWithData(IDataReader dataReader, HashMap<Integer, PartyRoleInfo> partyRoleInfo)
			throws Exception
	{
		int ordPartyRoleId = dataReader.getOrdinal("PartyRoleId");
		int ordLatitude = dataReader.getOrdinal("Latitude");
		int ordLongitude = dataReader.getOrdinal("Longitude");
		int ordStartDate =dataReader.getOrdinal("StartDate");
		int ordEndDate =dataReader.getOrdinal("EndDate");

		while (dataReader.nextResult())
		{
			int partyRoleId = dataReader.getInt32(ordPartyRoleId);
			double latitude = dataReader.getDouble(ordLatitude);
			double longitude = dataReader.getDouble(ordLongitude);

			Date startDate = null;
			Date endDate = null;

			// Date columns are present only when an indicator join was added
			if(ordStartDate > -1)
			{
				startDate=dataReader.getDateTime(ordStartDate);
				endDate=dataReader.getDateTime(ordEndDate);
			}

			partyRoleInfo.put(partyRoleId,
					new PartyRoleInfo(latitude, longitude,
							startDate, endDate));
		}
	}
	private int getUserId()
	{
		return ApplicationContext.getInstance()
				.getApplicationInfo()
				.getUserId();
	}

	/**
	 * Preparuj wskaznik waznosci.
	 */
	private void prepareImportance(Integer importance, List<Object> RAOIndicatorDefinitionId)
	{
		// Strictly greater than: an importance of 3 keeps only indicators with Importance 4 or
		// above.
		if (importance!=null && RAOIndicatorDefinitionId != null && !RAOIndicatorDefinitionId.isEmpty())
		{
			this._whereBuilder
					.append(" and ")
					.append(this._tableAlias)
					.append(".Importance > ")
					.append(importance);
		}
	}

	/**
	 * Przygotuj identyfikatory ról kontrahentów.
	 */
	private void preparePartyRoleTypeIds(String partyRoleTypeIds)
	{
		// Every id goes through toIdList, so a non-numeric entry throws NumberFormatException
		// before any SQL is run.
		if (partyRoleTypeIds != null)
		{
			this._whereBuilder
					.append("\n and pr.PartyRoleTypeId in (")
					.append(this.toIdList(partyRoleTypeIds))
					.append(")");
		}
	}

	/**
	 * Przygotuj identyfikatory wskaznikow definicji.
	 */
	private void prepareRAOIndicatorDefinitionId(List<Object> indicatorDefinitionIds, Date startDate, Date endDate)
			throws Exception
	{
		if (indicatorDefinitionIds != null && !indicatorDefinitionIds.isEmpty())
		{
			//Wybierz bierz pod uwage tylko te rekordy, ktore nie sa wykonane
			int userId = this.getUserId();

			// contains(-1) matches an Integer element equal to -1. That or more than one id
			// selects the summary subquery; a single other id joins the indicator table directly.
			if (indicatorDefinitionIds.contains(-1) || indicatorDefinitionIds.size() > 1)
			{
				//Przygotuj tabele ze podsumowaniem raportow
				this._tableAlias = "raois";

				//Pobierz zapytanie
				RAOIndicatorRepository raoIndicatorRepository =
						(RAOIndicatorRepository)RepositoryFactory.getInstance()
								.getEntityRepository(EntityType.RAOIndicator.getValue());

				this._joinsBuilder = new StringBuilder();
				//Przygotuj sumaryczna cze zapytania
				this._joinsBuilder.append("\n join ( ");
				this._joinsBuilder.append(
						raoIndicatorRepository.getRAOSummarySelect(
								userId,
								indicatorDefinitionIds));
				// ifnull(alias.ConcernsUserId, userId) = userId accepts rows for this user and
				// rows with no user. Only rows with IsFulfilled = 0 are joined.
				this._joinsBuilder.append(") ")
						.append(this._tableAlias)
						.append(" on ifnull(")
						.append(this._tableAlias)
						.append(".ConcernsUserId, ")
						.append(userId)
						.append(") = ")
						.append(userId)
						.append("\n and pr.PartyRoleId = ")
						.append(this._tableAlias)
						.append(".ConcernsPartyRoleId and ")
						.append(this._tableAlias)
						.append(".IsFulfilled = 0 ");
			}
			else
			{
				this._tableAlias = "raoi";

				//Przygotuj tabele ze raportami
				this._joinsBuilder = new StringBuilder();

				// Single-id branch: the id list is written straight into an in (...) clause on
				// RAOIndicatorDefinitionId.
				this._joinsBuilder
						.append("\n join dbo_RAOIndicator ")
						.append(this._tableAlias)
						.append(" on ifnull(")
						.append(this._tableAlias)
						.append(".ConcernsUserId, ")
						.append(userId)
						.append(") = ")
						.append(userId)
						.append("\n and pr.PartyRoleId = ")
						.append(this._tableAlias)
						.append(".ConcernsPartyRoleId and ")
						.append(this._tableAlias)
						.append(".IsFulfilled = 0 and ")
						.append(this._tableAlias)
						.append(".RAOIndicatorDefinitionId in (")
						.append(CSVUtil.arrayListToString(indicatorDefinitionIds))
						.append(")");
			}

			if (startDate != null && endDate != null)
			{
				// Equal dates keep indicators whose StartDate..EndDate span contains that day.
				// With 5 May as both dates, an indicator from 1 to 10 May matches.
				if(startDate.equals(endDate))
				this._whereBuilder
						.append(" and date('")
						.append(SqlDateFormatter.format(startDate))
						.append("') between date(")
						.append(this._tableAlias)
						.append(".StartDate) and date(")
						.append(this._tableAlias)
						.append(".EndDate) \n");
				else
				{
					// Different dates instead require today to fall inside the indicator's span
					// and its EndDate to fall before endDate. A date filter is added only when
					// both dates are given.
					this._whereBuilder
							.append(" and date('now') between date(")
							.append(this._tableAlias)
							.append(".StartDate) and date(")
							.append(this._tableAlias)
							.append(".EndDate) and date(")
							.append(this._tableAlias)
							.append(".EndDate) < date('")
							.append(SqlDateFormatter.format(endDate))
							.append("') \n");
				}
			}
			// These two columns are what fillArrayWithData finds as StartDate and EndDate.
			this._columnsBuilder.append(", ").append(this._tableAlias).append(".StartDate");
			this._columnsBuilder.append(", ").append(this._tableAlias).append(".EndDate");
		}
	}

	/**
	 * Ustaw indeksy priorytetów listy zadań.
	 */
	private void prepareTaskPriorityIds(String taskPriorityIds, List<Object> RAOIndicatorDefinitionId)

	{
		// Needs a non-empty indicator list, since the alias it writes exists only after an
		// indicator join was built.
		if (taskPriorityIds != null && !taskPriorityIds.isEmpty()
				&& RAOIndicatorDefinitionId != null && !RAOIndicatorDefinitionId.isEmpty())
		{
			this._whereBuilder
					.append(" and ")
					.append(this._tableAlias)
					.append(".TaskPriorityId in(")
					.append(this.toIdList(taskPriorityIds))
					.append(")");

		}
	}

	/**
	 * Skips blank entries and normalises each id through Long.parseLong: " 3, ,012" becomes "3,
	 * 12". An empty or all-blank string returns an empty string.
	 */
	private String toIdList(String ids)
	{
		StringBuilder builder = new StringBuilder();
		for (String id : ids.split(","))
		{
			String trimmed = id.trim();
			if (!trimmed.isEmpty())
			{
				if (builder.length() > 0)
				{
					builder.append(", ");
				}
				builder.append(Long.parseLong(trimmed));
			}
		}
		return builder.toString();
	}
}
