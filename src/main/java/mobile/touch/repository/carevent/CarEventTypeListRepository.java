/*
 * Builds the list of car event types a user may record now, as rows of five query fields.
 * Day-begin and day-end types are loaded one each and checked against their availability rule
 * sets, with results cached per rule set id. They are then cut to at most one by what already
 * exists today and whether the last earlier day was closed. getData may add every other active
 * type, sorts all rows by name and appends two columns. getPossibleEvents and isDayStarted reuse
 * the same begin/end filtering, and _previousEventClosed carries the closed-day answer from the
 * filtering step to later calls.
 */
package mobile.touch.repository.carevent;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.carevent.CarEventStereotype;

import neon.core.repository.GenericDataDbRepository;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class CarEventTypeListRepository extends GenericDataDbRepository
{
	/**
	 * Base query for active types whose action availability is satisfied; the icon falls back to a
	 * fixed binary data id when no icon set row matches. Callers append one more "and" condition,
	 * so the text must keep ending inside the where clause.
	 */
	private static final String SelectEventTypesQuery =
		"select " +
		"	cet.CarEventTypeId as CarEventTypeId, " +
		"	cet.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
		"	cet.Name as Name, " +
		"	ifnull(isd.BinaryDataId,1452)  as IconId, " +
		"	cet.CarEventStereotypeId as CarEventStereotypeId " +
	    "from " +
		"	dbo_CarEventType cet " +
		"	left outer join dbo_IconSetDetail isd on isd.EntityId=323 and isd.EntityElementId=cet.CarEventTypeId and isd.Type='IconId' " +
		"	inner join dbo_ActionDefinitionAvailability ada on ada.ActionDefinitionAvailabilityId = cet.ActionDefinitionAvailabilityId " +
		"where " +
		"	cet.IsActive = 1 " +
		"	and ada.SatisfyConditions = 1";		
		
	/**
	 * Takes the latest event before today whose type has stereotype id 2 and yields 1 when some
	 * event of a stereotype id 3 type falls on the same calendar date, else 0. With no such
	 * earlier event the scalar is null.
	 */
	private static final String IsLastEventClosedQuery = 
		"select " +
		"	case when (ce2.CarEventId is not null) " +
		"	then 1 else 0 end " +
		"from " +
		"	dbo_CarEvent ce " +
		"	inner join dbo_CarEventType cet on cet.CarEventStereotypeId = 2 and cet.CarEventTypeId = ce.CarEventTypeId " +
		"	left outer join dbo_CarEventType cet2 on cet2.CarEventStereotypeId = 3 " +
		"	left outer join dbo_CarEvent ce2 on ce2.CarEventTypeId = cet2.CarEventTypeId " +
		"	and  date(ce2.EventDate) = date(ce.EventDate) " +
		"where " +
		"	date(ce.EventDate) < date('now','localtime') " +
		"	order by ce.EventDate desc limit 1";
		
	/**
	 * Latest event of one type dated today in local time; the scalar is null when none exists.
	 */
	private static final String GetExistingEventTodayByTypeQuery = 
	    "select " +
		"	ce.CarEventId " +
		"from " +
		"	dbo_CarEvent ce " +
		"where " +
	    "	ce.CarEventTypeId = @CarEventTypeId " +
	    "	and date(ce.EventDate) = date('now','localtime') " + 
	    "order by ce.EventDate desc limit 1";
	
	/**
	 * Positions within each row list and within the reader columns; they must match the select
	 * order of SelectEventTypesQuery and the first five columns made by createColumns.
	 */
	public static final int CarEventTypeIdColumn = 0;
	public static final int AvailabilityRuleSetIdColumn = 1;
	public static final int NameColumn = 2;
	public static final int IconIdColumn = 3;
	public static final int CarEventStereotypeIdColumn = 4;
	
	/**
	 * Rule evaluation context, set only by findContext in getData; getPossibleEvents evaluates
	 * against whatever was last set, or null before any getData call.
	 */
	private EntityElement _rulesContext;
    /**
     * Rule set id to result, kept for the life of this instance and never cleared, so a later
     * context does not re-evaluate an id already seen.
     */
    private Map<Integer, Boolean> _rulesResultsCache;
    private Comparator<List<Object>> _carEventTypeComparator;
	
    /**
     * Null means the closed-day check has not run in the current call; getData and
     * getPossibleEvents reset it, and isPreviousEventClosed or the setter fill it.
     */
    private Boolean _previousEventClosed;
    	
	private IDbConnector _connector;
	
	public CarEventTypeListRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
        
		// Orders rows by the Name column with String.compareTo, so ordering is case-sensitive and
		// every row must carry a non-null name.
		this._carEventTypeComparator = new Comparator<List<Object>>()
        {
	        public int compare(List<Object> firstEventType, List<Object> secondEventType)
	        {
	            String firstName = (String)firstEventType.get(CarEventTypeListRepository.NameColumn);
	            String secondName = (String)secondEventType.get(CarEventTypeListRepository.NameColumn); 
	            
	            return firstName.compareTo(secondName);            
	        }
        };
        
        this._rulesResultsCache = new HashMap<Integer, Boolean>();        
        // Looked up again before each reader query in the find methods, so this value only serves
        // the scalar queries until the first lookup.
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		// Returns no data; only the overload with sort and filter managers builds the list.
		return null;
	}
	
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		DataTable dataTable = new DataTable();
		// Cleared so the IsClosingPrevEvent column reflects only a check made during this call,
		// and defaults to closed otherwise.
		_previousEventClosed = null;
		
        findContext(entityData);
        
    	Date eventDate = DateCalculator.getCurrentDate();

    	List<List<Object>> beginAndEnd = this.findBeginAndEventTypes();
        List<List<Object>> otherTypes = null;
        
        // Any value other than true, including a missing field, lets the other types be added.
        Boolean displayOnlyBeginAndEndEvent = (Boolean)entityData.getValue(new EntityField(new Entity(EntityType.CarEventType.getValue()), "DisplayBeginEndOnly"));
        
        // canAddOtherTypes may run the closed-day query here, and filterBeginAndEndTypes runs it
        // again when both begin and end passed their rules.
        if((displayOnlyBeginAndEndEvent == null || displayOnlyBeginAndEndEvent == false) && canAddOtherTypes(beginAndEnd))
        {        	
        	otherTypes = this.findOtherEventTypes();
        }       
        
        // Filtering needs the begin row at index 0, so it runs before the rows are merged and
        // sorted.
        this.filterBeginAndEndTypes(beginAndEnd, false);
        List<List<Object>> allTypesList = this.getSortedTypesList(beginAndEnd, otherTypes);
        
		// Rows are mutated in place to seven values: the five query fields, IsClosingPrevEvent and
		// eventDate.
		CarEventTypeListRepository.this.addEventTypes(dataTable, allTypesList, eventDate);
		CarEventTypeListRepository.this.createColumns(dataTable);
    
		Data data = new Data(dataTable);
        
		return data;
	}

	public List<List<Object>> getPossibleEvents() throws Exception
	{
		_previousEventClosed = null;
		
		List<List<Object>> result = this.findBeginAndEventTypes();
		
		// Passing true keeps the day-end row when today's begin already exists, even if today's
		// end exists too; rows keep only their five fields.
		this.filterBeginAndEndTypes(result, true);
		
		return result;
	} 
    
	public Integer getTodayLastCarEventId(Integer carEventTypeId) throws LibraryException
	{
		zallatia.data.sqlclient.DbExecuteSingleQuery query = new zallatia.data.sqlclient.DbExecuteSingleQuery();
        
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue carEventTypeIdParam = new DbParameterSingleValue("@CarEventTypeId", DbType.Integer, carEventTypeId);
        
        parameterList.add(carEventTypeIdParam);
        
        query.setQueryTemplate(CarEventTypeListRepository.GetExistingEventTodayByTypeQuery);
        query.setParameterList(parameterList);
                
        Integer result = (Integer)_connector.executeScalar(query);
		
		return result;
	}
	
	public boolean isDayStarted() throws Exception
	{
		// An empty list, or a first row with no stereotype, counts as a started day.
		boolean result = true;
		List<List<Object>> availableCarEventType = this.getPossibleEvents();
		
		if(!availableCarEventType.isEmpty())
		{
			Integer carEventStereotypeId = (Integer)availableCarEventType.get(0).get(CarEventTypeListRepository.CarEventStereotypeIdColumn);
			
			if(carEventStereotypeId != null)
			{
				// Example: begin and end both pass their rules, the previous day is closed and no
				// begin exists today, so the list is [begin] and the day is not started. If the
				// previous day is open, the list is [end] with the flag false, so it is not
				// started either. A lone end row never sets the flag, so it reads as started.
				if(carEventStereotypeId.intValue() == CarEventStereotype.DayBegin.getValue() || (carEventStereotypeId.intValue() ==  CarEventStereotype.DayEnd.getValue() && _previousEventClosed != null && _previousEventClosed == false))
				{
					result = false;
				}
			}
		}
		
		return result;
	}
		
	public boolean isPreviousEventClosed() throws LibraryException
	{
		boolean isClosed = true;
		
        zallatia.data.sqlclient.DbExecuteSingleQuery query = new zallatia.data.sqlclient.DbExecuteSingleQuery();
        
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        query.setQueryTemplate(CarEventTypeListRepository.IsLastEventClosedQuery);
        query.setParameterList(parameterList);
                
        Integer result = (Integer)_connector.executeScalar(query);
        
        // A null scalar means there is no earlier day event, which leaves the default of closed.
        if(result != null)
        {
        	if(result.compareTo(1) == 0)
        	{
        		isClosed = true;
        	}
        	else
        	{
        		isClosed = false;
        	}
        }
		
		// Stored so addEventTypes and isDayStarted can read the answer without querying again.
		_previousEventClosed = isClosed;
		
		return _previousEventClosed;
	}

	public void setPreviousEventClosed(Boolean previousEventClosed)
	{
		_previousEventClosed = previousEventClosed;
	}
	
	private void addEventTypes(DataTable dataTable, Collection<List<Object>> data, Date eventDate)
	{	
		if (data != null)
		{
			Iterator<List<Object>> iterator = data.iterator();
	
			// Without a check in this call the previous day is taken as closed, giving false in
			// the IsClosingPrevEvent column.
			Boolean value = _previousEventClosed != null ? _previousEventClosed : true;
			
			while (iterator.hasNext())
			{
				List<Object> typeData = iterator.next();
				
				typeData.add(!value);
				typeData.add(eventDate);
				
				dataTable.loadDataRow(typeData.toArray());
			}
		}
	}
	
	private boolean canAddOtherTypes(List<List<Object>> data) throws LibraryException
	{
		boolean result = true;
		
		// Only when both begin and end rows passed their rules does the closed-day query decide;
		// otherwise other types are always allowed.
		if(data != null && data.size() == 2)
		{
			result = this.isPreviousEventClosed();
		}
		
		return result;
	}
	
	private boolean checkEvent(List<Object> eventData) throws LibraryException
	{
		boolean result = false;
		
		// A null row means no type of that stereotype exists, and it is treated as unavailable.
		if(eventData != null)
		{
			Integer availabilityRuleSetId = (Integer)eventData.get(CarEventTypeListRepository.AvailabilityRuleSetIdColumn);
			result = this.getRuleResult(availabilityRuleSetId);			
		}
		
		return result;
	}
	
	private void createColumns(DataTable dataTable)
	{
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn column = new DataColumn("CarEventTypeId");		
		columns.add(column);
		
		column = new DataColumn("AvailabilityRuleSetId");
		columns.add(column);
		
        column = new DataColumn("Name");
        columns.add(column);
				
        column = new DataColumn("IconId");
        columns.add(column);
        
        column = new DataColumn("CarEventStereotypeId");
        columns.add(column);
        
        column = new DataColumn("IsClosingPrevEvent");
        columns.add(column);
        
        column = new DataColumn("EventDate");
        columns.add(column);
        
        // Seven columns: the five row fields in column-constant order, then the two values
        // appended by addEventTypes.
        dataTable.loadColumns(columns);
	}
	
	private boolean existsEventType(Integer carEventTypeId) throws LibraryException
	{
		Integer result = getTodayLastCarEventId(carEventTypeId);
		
		return (result != null) ? true : false;
	}
	
	//Tylko 0 lub 1 element
	private void filterBeginAndEndTypes(List<List<Object>> beginAndEnd, boolean doNotRemoveExistingEndDayEvent) throws LibraryException
	{
		// Relies on findBeginAndEventTypes putting begin at index 0 and end at index 1. With one
		// row, that row is dropped if an event of its type exists today. With two, and C for
		// closed and B for begin existing today: C and not B gives [begin]. Not C gives [end]. C
		// and B gives [end], except that with the flag false and today's end also present it gives
		// [].
		if(!beginAndEnd.isEmpty())
		{
			if(beginAndEnd.size() == 1)
			{
				List<Object> eventData = beginAndEnd.get(0);
				Integer eventTypeId = (Integer)eventData.get(CarEventTypeIdColumn);
				if(this.existsEventType(eventTypeId))
				{
					beginAndEnd.clear();
				}
			}
			else
			{
				List<Object> beginEventType = beginAndEnd.get(0);
				Integer beginEventTypeId = (Integer)beginEventType.get(CarEventTypeIdColumn);
				
				List<Object> endEventType = beginAndEnd.get(1);
				Integer endEventTypeId = (Integer)endEventType.get(CarEventTypeIdColumn);
				
				boolean previousEventClosed = this.isPreviousEventClosed();
				boolean existsBeginEventType = this.existsEventType(beginEventTypeId);
				
				// When B is false the end-exists query is skipped by short-circuiting.
				if(previousEventClosed && (!existsBeginEventType || !doNotRemoveExistingEndDayEvent) && (!existsBeginEventType || this.existsEventType(endEventTypeId)))
				{
					// Index 1 is removed before index 0 so the begin row's index is not shifted by
					// the end removal.
					beginAndEnd.remove(1);
				}
				
				if(!previousEventClosed || existsBeginEventType)
				{
					beginAndEnd.remove(0);
				}
			}
		}
	}
	
	private List<List<Object>> findBeginAndEventTypes() throws Exception
	{
		List<List<Object>> result = new ArrayList<List<Object>>();
		
		List<Object> beginEvent = this.findBeginOrEndEventType(true);
		List<Object> endEvent = this.findBeginOrEndEventType(false);
		
		// Begin is added before end, which filterBeginAndEndTypes depends on.
		if(this.checkEvent(beginEvent))
		{
			result.add(beginEvent);
		}
		
		if(this.checkEvent(endEvent))
		{
			result.add(endEvent);
		}
		
		return result;
	}
	
	private List<Object> findBeginOrEndEventType(boolean isBeginStereotype) throws Exception
	{
		List<Object> result = null;
		
		zallatia.data.sqlclient.DbExecuteSingleQuery query = new zallatia.data.sqlclient.DbExecuteSingleQuery();
        
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		String queryText = CarEventTypeListRepository.this.getBeginOrEndEventTypeQuery(isBeginStereotype);
 
		query.setQueryTemplate(queryText);
		query.setParameterList(parameterList);
		
		// Only the first row is read; stereotype uses the nullable getter because that column may
		// be null.
		IDataReader reader = _connector.executeReader(query);
		
		if (reader.nextResult())
		{	
			List<Object> eventTypeData = new ArrayList<Object>();	
			Integer carEventTypeId = reader.getInt32(CarEventTypeListRepository.CarEventTypeIdColumn);
			Integer availabilityRuleSetId = reader.getInt32(CarEventTypeListRepository.AvailabilityRuleSetIdColumn);
			String name = reader.getString(CarEventTypeListRepository.NameColumn);
			Integer iconId = reader.getInt32(CarEventTypeListRepository.IconIdColumn);
			Integer carEventStereotypeId = reader.getNInt32(CarEventTypeListRepository.CarEventStereotypeIdColumn);			
			
			eventTypeData.add(carEventTypeId);
			eventTypeData.add(availabilityRuleSetId);
			eventTypeData.add(name);
			eventTypeData.add(iconId);
			eventTypeData.add(carEventStereotypeId);
			
			result = eventTypeData;
		}
		
		reader.close();
		
		return result;
	}
	
	private void findContext(EntityData entityData)
	{
		Entity listPropertiesEntity = neon.core.entity.EntityType.ListProperties.getEntity();				
        // The first ListProperties element becomes the context for every later rule evaluation.
        _rulesContext = (EntityElement)entityData.getFirstElement(listPropertiesEntity);        
	}
	
	private List<List<Object>> findOtherEventTypes() throws Exception
	{
		List<List<Object>> result = new ArrayList<List<Object>>();
		
		zallatia.data.sqlclient.DbExecuteSingleQuery query = new zallatia.data.sqlclient.DbExecuteSingleQuery();        
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		String queryText = this.getOtherEventTypesQuery();

		query.setQueryTemplate(queryText);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		// Reads every matching row in query order; sorting happens later in getSortedTypesList.
		while (reader.nextResult())
		{	
			List<Object> eventTypeData = new ArrayList<Object>();	
			Integer carEventTypeId = reader.getInt32(CarEventTypeListRepository.CarEventTypeIdColumn);
			Integer availabilityRuleSetId = reader.getInt32(CarEventTypeListRepository.AvailabilityRuleSetIdColumn);
			String name = reader.getString(CarEventTypeListRepository.NameColumn);
			Integer iconId = reader.getInt32(CarEventTypeListRepository.IconIdColumn);
			Integer carEventStereotypeId = reader.getNInt32(CarEventTypeListRepository.CarEventStereotypeIdColumn);			
			
			eventTypeData.add(carEventTypeId);
			eventTypeData.add(availabilityRuleSetId);
			eventTypeData.add(name);
			eventTypeData.add(iconId);
			eventTypeData.add(carEventStereotypeId);
			
			result.add(eventTypeData);
		}
		
		reader.close();
		
		return result;		
	}
	
	private String getBeginOrEndEventTypeQuery(boolean isBegin)
	{
		StringBuilder builder = new StringBuilder(CarEventTypeListRepository.SelectEventTypesQuery);		
		builder.append("	and cet.CarEventStereotypeId = ");
		// Stereotype ids come from the enum and are appended as literals, not as parameters.
		Integer stereotypeId = isBegin ? CarEventStereotype.DayBegin.getValue() : CarEventStereotype.DayEnd.getValue();
		builder.append(stereotypeId);
		
		return builder.toString();
	}
	
	private String getOtherEventTypesQuery()
	{
		// Types with no stereotype are included, so every active type that is neither day-begin
		// nor day-end is listed.
		return CarEventTypeListRepository.SelectEventTypesQuery + 
		"	and (cet.CarEventStereotypeId is null or cet.CarEventStereotypeId not in (" + CarEventStereotype.DayBegin.getValue() + "," + CarEventStereotype.DayEnd.getValue() + "))";
	}
	
	private boolean getRuleResult(Integer availabilityRuleSetId) throws LibraryException
	{
		// A rule set id with no rule set counts as available; that default is cached like a real
		// result.
		boolean ruleResult = true;

		if (_rulesResultsCache.containsKey(availabilityRuleSetId))
		{
			ruleResult = _rulesResultsCache.get(availabilityRuleSetId);
		}
		else
		{
			RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availabilityRuleSetId);

			if (ruleSet != null)
			{
				ruleResult = ruleSet.evaluate(_rulesContext);
			}
			
			_rulesResultsCache.put(availabilityRuleSetId, ruleResult);
		}

		return ruleResult;
	}	
	
	private List<List<Object>> getSortedTypesList(List<List<Object>> beginAndEndType, List<List<Object>> otherTypes)
	{
		// Begin/end rows are interleaved alphabetically with the others rather than kept first;
		// the row lists themselves are shared, not copied.
		List<List<Object>> result = new ArrayList<List<Object>>();
		
		if (beginAndEndType != null)
		{
			result.addAll(beginAndEndType);
		}
		
		if(otherTypes != null)
		{
			result.addAll(otherTypes);
		}
		
		Collections.sort(result, _carEventTypeComparator);
		
		return result;
	}
}
