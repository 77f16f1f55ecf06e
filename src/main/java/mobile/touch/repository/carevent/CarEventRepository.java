/*
 * Reads and writes car event rows in dbo_CarEvent through the inherited _connector. Lookups build
 * a parameter list and run a query template; for full rows they map columns via createIndexTable
 * and createEntity and mark the result Unchanged. Several scalar queries return the latest event
 * date, the latest creation time, the last event id of a day or the previous odometer reading.
 * modify dispatches on the entity state to insert, update or delete the row and then updates or
 * deletes the event's attributes through the base class. New ids come from the table pool keyed by
 * the table name.
 */
package mobile.touch.repository.carevent;

import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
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

import mobile.touch.domain.entity.carevent.CarEvent;
import mobile.touch.domain.entity.carevent.CarEventStereotype;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.repository.AttributeSupportBaseRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class CarEventRepository extends AttributeSupportBaseRepository 
{
	private static final String TableName = "dbo_CarEvent";
	
	/**
	 * Has no where clause of its own; find passes it with the identity to bindParameters, which
	 * returns the query text that is actually run.
	 */
	private static final String SelectQuery 
		= "select "
		+ "CarEventId, CarEventTypeId, Comment, CreateDate, EventDate, Odometer, UserPartyRoleId "
		+ "from "
		+ TableName + " ";
	
	/**
	 * EventDate is matched exactly, and the join to dbo_CarEventType filters by stereotype, since
	 * the event row holds only its type id.
	 */
	private static final String SelectEventForDayQuery 
	= "select "
	+ "\tce.CarEventId, "
	+ "\tce.CarEventTypeId, "
	+ "\tce.Comment, "
	+ "\tce.CreateDate, "
	+ "\tce.EventDate, "
	+ "\tce.Odometer, "
	+ "\tce.UserPartyRoleId "
	+ "from "
	+ "\tdbo_CarEvent ce "
	+ "inner join dbo_CarEventType cet on "
	+ "cet.CarEventTypeId = ce.CarEventTypeId "
	+ "where "
	+ "\tce.EventDate = @EventDate "
	+ "\tand cet.CarEventStereotypeId = @CarEventStereotypeId";	
	
	/**
	 * Returns at most one value, the greatest EventDate, or no row when the table is empty.
	 */
	private static final String SelectLastEventDateQuery 
		= "select distinct EventDate from " + TableName + " order by EventDate desc limit 1";
	
	
	private static final String DeleteQuery 
		= "delete from " + TableName + " where CarEventId = @CarEventId";
	
	private static final String InsertQuery 
		= "insert into " + TableName + " ( "
		+ "CarEventId, CarEventTypeId, Comment, CreateDate, EventDate, Odometer, UserPartyRoleId "
		+ ") values ( "
		+ "@CarEventId, @CarEventTypeId, @Comment, @CreateDate, @EventDate, @Odometer, @UserPartyRoleId" 
		+ ")";

	private static final String UpdateQuery 
		= "update " + TableName + " set "
		+ "CarEventTypeId = @CarEventTypeId, "
		+ "Comment = @Comment, "
		+ "CreateDate = @CreateDate, "
		+ "EventDate = @EventDate, "
		+ "Odometer = @Odometer, "
		+ "UserPartyRoleId = @UserPartyRoleId "
		+ "where CarEventId = @CarEventId";
	
	/**
	 * Picks the latest CreateDate, with EventDate only breaking ties between equal creation times.
	 */
	private static final String SelectLastEventTimeQuery 
	= "select distinct CreateDate from " + TableName 
	+ " order by CreateDate desc, EventDate desc limit 1";
	
	private static final String SelectLastEventIdForDayQuery 
	= "select CarEventId from " + TableName 
	+ " where date(CreateDate) = date(@Date) order by CreateDate desc limit 1";
	
	private static final String SelectLastOdometerQuery 
	= "select Odometer from " + TableName 
	+ " where (@CarEventId is null or CarEventId<>@CarEventId) and Odometer is not null order by CreateDate desc limit 1";

	public CarEventRepository(RepositoryIdentity repositoryIdentity) throws Exception 
	{
		super(repositoryIdentity);
	}
	
	@Override
	public CarEvent find(Integer identifier, Integer attributeId) throws Exception 
	{
		// Wraps the id in an identity on column CarEventId and delegates to the identity overload.
		EntityIdentity entityIdentity = new EntityIdentity("CarEventId", identifier);
		
		return (CarEvent)find(entityIdentity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception 
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
		
		String query = bindParameters(SelectQuery, entityIdentity, dbParameterList);
		dbQuery.setQueryTemplate(query);
		dbQuery.setParameterList(dbParameterList);
		
		IDataReader reader = _connector.executeReader(dbQuery);
		CarEvent ce = null;
		// Only the first row is mapped; with no row the method returns null.
		if (reader.nextResult())
		{
			int[] columnIndexes = createIndexTable(reader);			
			ce = createEntity(reader, columnIndexes);
			// Loaded entities start Unchanged, so modify skips them until their state is changed.
			ce.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return ce;
	}
	
	public CarEvent getEventForDay(Date eventDate, CarEventStereotype stereotype) throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue eventDateParam = new DbParameterSingleValue(
				"@EventDate", DbType.DateTime, eventDate);
		dbParameterList.add(eventDateParam);
		
		DbParameterSingleValue eventStereotypeParam = new DbParameterSingleValue(
				"@CarEventStereotypeId", DbType.Integer, stereotype.getValue());
		dbParameterList.add(eventStereotypeParam);
		
		dbQuery.setQueryTemplate(SelectEventForDayQuery);
		dbQuery.setParameterList(dbParameterList);
		
		IDataReader reader = _connector.executeReader(dbQuery);
		CarEvent ce = null;
		// Only the first matching event is returned, or null if none matches.
		if (reader.nextResult())
		{
			int[] columnIndexes = createIndexTable(reader);			
			ce = createEntity(reader, columnIndexes);
			ce.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return ce;
	}
	
	public Date getLastEventDate() throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();				
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
			
		dbQuery.setQueryTemplate(SelectLastEventDateQuery);
		dbQuery.setParameterList(dbParameterList);
			
		Object result = _connector.executeScalar(dbQuery);
		
		Date eventDate = null;
		if (result != null)
		{
			// The scalar comes back as text and is parsed with SqlDateFormatter; the result stays
			// null when the table is empty.
			String sqlDate = (String)result;
			eventDate = SqlDateFormatter.parse(sqlDate);
		}
		
		return eventDate;
	}
	
	public Integer getLastEventForDay(Date date) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();	
		
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue parameter = createParameter("@Date", DbType.DateTime, date);
		dbParameterList.add(parameter);
		
		query.setQueryTemplate(SelectLastEventIdForDayQuery);
		query.setParameterList(dbParameterList);
		
		Object result = _connector.executeScalar(query);
		
		Integer carEventId = null;
		if (result != null)		
			carEventId = (Integer)result;
				
		return carEventId;
	}
	
	public Date getLastEventTime() throws Exception 
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();				
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
			
		dbQuery.setQueryTemplate(SelectLastEventTimeQuery);
		dbQuery.setParameterList(dbParameterList);
			
		Object result = _connector.executeScalar(dbQuery);
		
		Date eventDate = null;
		if (result != null)
		{
			String sqlDate = (String)result;
			// Same parsing as in getLastEventDate, applied here to the latest CreateDate.
			eventDate = SqlDateFormatter.parse(sqlDate);
		}
		
		return eventDate;
	}
	
	public int getNextCarEventId() throws Exception 
	{
		// Takes the next id from the table pool for dbo_CarEvent; the pool repository is built
		// with a null identity.
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
		
		TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
		
		int id = tablePool.getTableUniqueId();
		
		return id;
	}
	
	public Integer getPreviousOdometer(Integer carEventId) throws LibraryException { 
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();	
		
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
		// Passing null queries the latest odometer over all events; passing an id excludes that
		// event, so the event's own reading is left out.
		DbParameterSingleValue parameter = createParameter("@CarEventId", DbType.Integer, carEventId);
		dbParameterList.add(parameter);
		
		query.setQueryTemplate(SelectLastOdometerQuery);
		query.setParameterList(dbParameterList);
		
		Object result = _connector.executeScalar(query);
		
		Integer odometer = null;
		if (result != null)
			odometer = (Integer)result;
				
		return odometer;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception 
	{
		CarEvent ce = (CarEvent)item;
		
		Integer id = ce.getCarEventId();
		// A missing or zero id is replaced with a fresh table pool id before the state is
		// examined; insertEntity writes the row under this id.
		if (id == null || id == 0)
		{
			TablePoolRepository tablePoolRepository = new TablePoolRepository(null);			
			TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
			id = tablePool.getTableUniqueId();
		}
		
		switch (item.getState())
		{
			case Unchanged:
				break;
			case New:
				// The row is written and committed first, then the attributes are saved under the
				// same id after that transaction has ended.
				item = insertEntity(ce, id);
				modifyAllAttributes(ce, id);
				break;
			case Changed:
				item = updateEntity(ce);
				modifyAllAttributes(ce, id);
				break;
			case Deleted:
				// deleteEntity returns null, so modify returns null for a deleted event.
				item = deleteEntity(ce);
				deleteAllAttributes(ce);
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
					"197C9FD8-5A78-4C28-A361-11EA61DD9DBC", "Nieobsługiwany stan encji.", ContextType.Error));
		}
		
		return item;
	}
	
	private CarEvent createEntity(IDataReader reader, int[] columnIndexes) throws Exception 
	{
		// Index positions follow the order built in createIndexTable; changing one requires
		// changing the other.
		Integer carEventId = reader.getInt32(columnIndexes[0]);
		Integer carEventTypeId = reader.getInt32(columnIndexes[1]);
		// Comment and Odometer use the N readers, matching their nullable Java types.
		String comment = reader.getNString(columnIndexes[2]);
		Date createDate = reader.getDateTime(columnIndexes[3]);
		Date eventDate = reader.getDateTime(columnIndexes[4]);
		Integer odometer = reader.getNInt32(columnIndexes[5]);
		Integer userPartyRoleId = reader.getInt32(columnIndexes[6]);
		
		CarEvent ce 
			= new CarEvent(carEventId, carEventTypeId, comment, createDate, eventDate, odometer, userPartyRoleId);

		return ce;
	}
	
	private int[] createIndexTable(IDataReader reader) 
	{
		int[] columnIndexes = 
		{ 
			reader.getOrdinal("CarEventId"), reader.getOrdinal("CarEventTypeId"), 
			reader.getOrdinal("Comment"), reader.getOrdinal("CreateDate"),
			reader.getOrdinal("EventDate"), reader.getOrdinal("Odometer"),
			reader.getOrdinal("UserPartyRoleId")
		};
		
		return columnIndexes;
	}

	
	/**
	 * Builds the same seven parameters for insert and update; the id is passed separately so
	 * insertEntity can bind the pool id before it is stored on the item.
	 */
	private List<DbParameter> createParams(CarEvent item, Integer id) 
	{
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue paramId = createParameter("@CarEventId", DbType.Integer, id);
		dbParameterList.add(paramId);
		
		DbParameterSingleValue carEventTypeIdParam = createParameter("@CarEventTypeId", DbType.Integer, item.getCarEventTypeId());
		dbParameterList.add(carEventTypeIdParam);
		
		DbParameterSingleValue commentParam = createParameter("@Comment", DbType.Text, item.getComment());
		dbParameterList.add(commentParam);
		
		DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime, item.getCreateDate());
		dbParameterList.add(createDateParam);
		
		DbParameterSingleValue eventDateParam = createParameter("@EventDate", DbType.DateTime, item.getEventDate());
		dbParameterList.add(eventDateParam);
		
		DbParameterSingleValue odometerParam = createParameter("@Odometer", DbType.Integer, item.getOdometer());
		dbParameterList.add(odometerParam);
		
		DbParameterSingleValue userPartyRoleIdParam = createParameter("@UserPartyRoleId", DbType.Integer, item.getUserPartyRoleId());
		dbParameterList.add(userPartyRoleIdParam);
		
		return dbParameterList;
	}

	/**
	 * Runs outside any transaction and removes only the event row; modify deletes the attributes
	 * afterwards.
	 */
	private CarEvent deleteEntity(CarEvent item) throws Exception 
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();		
	
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();		
		DbParameterSingleValue identifier = createParameter("@CarEventId", DbType.Integer, item.getCarEventId());		
		dbParameterList.add(identifier);
	
		dbQuery.setQueryTemplate(DeleteQuery);
		dbQuery.setParameterList(dbParameterList);
		
		_connector.executeNonQuery(dbQuery);
		
		return null;
	}

	private CarEvent insertEntity(CarEvent item, int id) throws Exception 
	{
		try
		{
			// The transaction covers the single insert; the id and Unchanged state are set on the
			// item before commit.
			_connector.beginTransaction();
			
			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
			dbQuery.setQueryTemplate(InsertQuery);
			List<DbParameter> dbParameterList = createParams(item, id);			
			dbQuery.setParameterList(dbParameterList);
			
			_connector.executeNonQuery(dbQuery);
			
			item.setCarEventId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			// GPS data attached to the event is flushed only after the row has been committed.
			GpsSupport gpsSupport =  item.getGpsSupport();
			if (gpsSupport != null)
				gpsSupport.flush();
			
			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}

	private CarEvent updateEntity(CarEvent item) throws Exception 
	{
		try
		{
			_connector.beginTransaction();
			
			// The update keys on the id already stored in the item, not on the id chosen in
			// modify.
			int id = item.getCarEventId();
			
			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
			dbQuery.setQueryTemplate(UpdateQuery);
			List<DbParameter> dbParameterList = createParams(item, id);			
			dbQuery.setParameterList(dbParameterList);
			_connector.executeNonQuery(dbQuery);
			
			item.setCarEventId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
			
			return item;
		}
		catch (Exception ex)
		{
			// On any failure the transaction is rolled back and the same exception is rethrown to
			// the caller.
			_connector.rollbackTransaction();
			throw ex;
		}
	}
}
