/*
 * Produces a filtered list of surveys for one request. getData runs the repository query
 * registered for SurveySelectRepository through getDataFromDbRepository. When the entity data
 * carries a consumer promotion id, it also reads that promotion's start date, end date and
 * completion flag with ScheduleQuery. createValue flattens each result row into an eleven-value
 * list, using column positions that createIndexes resolves once per instance. A row is kept when
 * it passes its availability mode check and the cached addressation check, or when it is the
 * survey opened in preview, and kept rows fill a new DataTable. getData must set _entityData
 * before getDataFromDbRepository runs, because that method builds its parameters from the field.
 */
package mobile.touch.repository.survey;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class SurveySelectRepository extends GenericDataDbRepository 
{
	/**
	 * Survey definition entity, used to read the preview flag and the selected survey id from the
	 * request's entity data.
	 */
	private final static Entity SurveyDefiniotionEntity = EntityType.SurveyDefinition.getEntity();
	private final static String ParameterMapping = "SurveyCatalogId";
	private final static String Parameter = "@SurveyCatalogId";
	/**
	 * Positions in the list built by createValue: start shift sits at 9 and duration days at 10,
	 * and getData reads them back with the same constants.
	 */
	private final static int DurationDaysValuesIndex=10;
	/**
	 * Returns DateStart, DateEnd and IsCompleted for one promotion. IsCompleted is 1 only when
	 * today's local date is past DateEnd and the promotion's status has a status marker of
	 * definition 4 or 8; a match in either LEFT JOIN is enough. Otherwise it is 0.
	 */
	private final static String ScheduleQuery = "select cp.DateStart, cp.DateEnd," +
	    "CASE WHEN DATE('now', 'localtime') > DATE(cp.DateEnd) AND (sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) THEN 1 " +
	    "ELSE 0 END AS IsCompleted from dbo_ConsumerPromotion cp " +
	    "LEFT OUTER JOIN dbo_StatusMarker sm ON cp.StatusId = sm.StatusId AND sm.StatusMarkerDefinitionId = 4 " +
	    "LEFT OUTER JOIN dbo_StatusMarker sms ON cp.StatusId = sms.StatusId AND sms.StatusMarkerDefinitionId = 8 " +
	    "where cp.ConsumerPromotionId = @ConsumerPromotionId";

	
	private final static int StartShiftValuesIndex=9;
	private final static String SurveyDefinitionIdMapping = "Id";
	

	/**
	 * Entity data of the current getData call; getDataFromDbRepository fills its query parameters
	 * from this field.
	 */
	private EntityData _entityData;
	/**
	 * Makes createIndexes resolve column positions only for the first result this instance sees,
	 * so later calls rely on the query keeping the same column layout.
	 */
	private boolean _isIndexesCreated = false;
	
	private final IDbConnector _connector;
	
	/**
	 * Column positions in the repository query result, filled by createIndexes and read by
	 * createValue.
	 */
	private int _surveyDefinitionIdColumnIndex;
	private int _nameIdColumnIndex;
	private int _executionPlaceIdColumnIndex;
	private int _actionDefinitionAvailabilityIdColumnIndex;
	private int _isUserSurveyColumnIndex;
	private int _availabilityRuleSetIdColumnIndex;
	private int _surveyAvailabilityModeIdColumnIndex;
	private int _availabilityRuleSetIdLinkedColumnIndex;
	private int _additionalContextEntityElementIdColumnIndex;
	private int _startShiftIndex;
	private int _durationDaysIndex;
	/**
	 * Completion flag from ScheduleQuery; it stays null when there is no promotion id or no row,
	 * and then rows start out accepted.
	 */
	private Boolean _isPromotionCompleted;
	/**	 * Data start date.	 */	
	private Date _startDate;		
	/**	 * Data end date.	 */	
	private Date _endDate;
	
	public SurveySelectRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
		
		// Connector used for ScheduleQuery, fetched once at construction.
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}

	
	/**
	 * Load data.
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
	{
		// Set first because getDataFromDbRepository, called below, builds its parameters from this
		// field.
		_entityData = entityData;

		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		// Party role of the request, passed to the addressation check for each row that is still
		// accepted after the mode check.
		Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection("Id", partyRoleEntity);

		DataTable dataTable = new DataTable(); 
		DataColumnCollection columns = new DataColumnCollection();
		
		IData data = this.getDataFromDbRepository();

		DataColumn surveyDefinitionIdColumn = new DataColumn("SurveyDefinitionId");
		columns.add(surveyDefinitionIdColumn);
		
		DataColumn nameColumn = new DataColumn("Name");
		columns.add(nameColumn);
		
		DataColumn executionPlaceIdColumn = new DataColumn("ExecutionPlaceId");
		columns.add(executionPlaceIdColumn);
		
		DataColumn actionDefinitionAvailabilityIdColumn = new DataColumn("ActionDefinitionAvailabilityId");
		columns.add(actionDefinitionAvailabilityIdColumn);
		
		DataColumn isUserSurveyColumn = new DataColumn("IsUserSurvey");
		columns.add(isUserSurveyColumn);
		
		DataColumn availabilityRuleSetIdColumn = new DataColumn("AvailabilityRuleSetId");
		columns.add(availabilityRuleSetIdColumn);
		
		DataColumn surveyAvailabilityModeIdColumn = new DataColumn("SurveyAvailabilityModeId");
		columns.add(surveyAvailabilityModeIdColumn);
		
		DataColumn availabilityRuleSetIdLinkedColumn = new DataColumn("AvailabilityRuleSetIdLinked");
		columns.add(availabilityRuleSetIdLinkedColumn);
		
		DataColumn additionalContextEntityElementIdColumn = new DataColumn("AdditionalContextEntityElementId");
		columns.add(additionalContextEntityElementIdColumn);

		// The output table declares these nine columns in the same order as the first nine values
		// that createValue produces.
		dataTable.loadColumns(columns);			
		
		
		// The schedule fields are set only when a promotion id is present and the query returns a
		// row. Otherwise _startDate, _endDate and _isPromotionCompleted stay null for this call.
		_startDate = null;
		_endDate = null;
		_isPromotionCompleted = null;
		// The promotion id comes from the ConsumerPromotion entity's value; without it no schedule
		// is read, and the mode checks get null dates.
		Integer consumerPromotionId = (Integer)this._entityData.getValue(EntityType.ConsumerPromotion.getEntity(), "ConsumerPromotionId"); 
		if (consumerPromotionId != null)
		{
			DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
			DbParameterSingleValue param = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
			parameterList.add(param);
	
			dbExecuteSingleQuery.setQueryTemplate(SurveySelectRepository.ScheduleQuery);
			dbExecuteSingleQuery.setParameterList(parameterList);
			
			IDataReader consumerPromotionReader = _connector.executeReader(dbExecuteSingleQuery);
			// The ordinal is taken from the reader's columns before nextResult; the dates are read
			// by positions 0 and 1, matching ScheduleQuery's select list.
			int isCompletedOrdinal = consumerPromotionReader.getOrdinal("IsCompleted");
			if (consumerPromotionReader.nextResult())
			{	
				// A null date from the promotion becomes a new Date instance, so once a row is
				// read both dates passed to the mode checker are non-null.
				_startDate = consumerPromotionReader.isDBNull(0) ? new Date() : consumerPromotionReader.getDateTime(0);
				_endDate = consumerPromotionReader.isDBNull(1) ? new Date() : consumerPromotionReader.getDateTime(1);
				_isPromotionCompleted = consumerPromotionReader.getNBoolean(isCompletedOrdinal);
			}
	        consumerPromotionReader.close();			
		}
		Integer selectedSurveyDefinitionId = null;
		// In preview mode the previewed survey id is remembered, so that row can be kept later
		// even if the filters reject it.
		if (this._entityData.isEntityValueFromDataCollection("IsSurveyDefinitionPreviewModule", SurveyDefiniotionEntity))
		{
			selectedSurveyDefinitionId = (Integer)_entityData.getEntityValueFromDataCollection("Id", SurveyDefiniotionEntity);
		}

		// Created with a null argument and shared by all rows of this call.
		TaskPartyList taskPartyList = new TaskPartyList(null);
		// Caches the addressation result per availability id, so rows sharing an id call
		// checkAddressation only once during this call.
		SparseArray<Boolean> availabilityCache = new SparseArray<Boolean>();

		DataRowCollection dataRowCollection = data.getData().getRows();
	    Iterator<DataRow> iterator = dataRowCollection.iterator();
	    
	    // Column positions must be resolved before createValue reads the first row.
	    createIndexes(dataRowCollection);
		
	    while (iterator.hasNext()) 
	    {
	    	DataRow item = iterator.next();
	    	List<Object> listValues = createValue(item);
	    	
    		// A completed promotion makes every row start out rejected; with no promotion data or
    		// an open promotion, rows start out accepted.
    		boolean validToAdd = (_isPromotionCompleted != null && _isPromotionCompleted) ? false :  true;

    		Integer surveyAvailabilityModeId = (Integer)listValues.get(6);
			
	    	// Rows with no mode or with mode 3 skip the date checks and keep their starting value.
	    	if(surveyAvailabilityModeId != null && surveyAvailabilityModeId != 3)
	    	{
		    	Date currentDate = DateCalculator.getCurrentDate();
	    		Integer startShift = (Integer)listValues.get(StartShiftValuesIndex);
	    		Integer durationDays = (Integer)listValues.get(DurationDaysValuesIndex);
	    		// List values 8, 9 and 10 go to the checker along with the promotion dates, which
	    		// may be null.
	    		Integer additionalContextEntityElementId = (Integer)listValues.get(8);
			
	    	    // Example: with a completed promotion, a mode 1 row stays rejected because its
	    	    // check is skipped, while a mode 5 row is checked again and can become accepted.
	    	    // Modes not listed leave the starting value unchanged.
	    	    switch (surveyAvailabilityModeId) 
			    {
					// These modes are checked only while the survey is still valid.
					case 1:
					case 2:
					case 4:
						if(validToAdd)
						{
							validToAdd = SurveyAvailabilityModeChecker.checkAvailabilityMode(surveyAvailabilityModeId, _startDate, _endDate, currentDate, null, startShift, durationDays, additionalContextEntityElementId, consumerPromotionId, null);
						}
						break;
					// These modes decide availability regardless of the promotion state.
					case 5:
					case 6:
					case 7:
					case 8:
						validToAdd = SurveyAvailabilityModeChecker.checkAvailabilityMode(surveyAvailabilityModeId, _startDate, _endDate, currentDate, null, startShift, durationDays, additionalContextEntityElementId, consumerPromotionId, null);
						break;			      
					default:
						break;
				}			
	    	}
	    	// Only rows that are still accepted reach the addressation check, so a rejected row
	    	// never causes a TaskPartyList call.
	    	if(validToAdd)
	    	{
				Integer actionDefinitionAvailabilityId = (Integer)listValues.get(3);
				
				// The Integer id is unboxed to an int key here, so each row reaching this point
				// needs a non-null availability id.
				Boolean isVisible = availabilityCache.get(actionDefinitionAvailabilityId);
				if (isVisible == null)
				{	
					isVisible = taskPartyList.checkAddressation(actionDefinitionAvailabilityId, partyRoleId);
					availabilityCache.append(actionDefinitionAvailabilityId, isVisible);
				}	
				
				validToAdd = isVisible;
	    	}

			// The previewed survey is let back in after all the filters, so it appears even when
			// its mode or addressation rejected it.
			if(selectedSurveyDefinitionId != null && !validToAdd)
			{
				Integer surveyDefinitionId = (Integer)listValues.get(0);
				if(selectedSurveyDefinitionId.equals(surveyDefinitionId))
				{
					validToAdd = true;
				}
			}

			if (validToAdd)
	    	{
	    		// All eleven values of the list are passed, including start shift and duration
	    		// days.
	    		dataTable.loadDataRow(listValues.toArray());
	    	}	    		
	    }
		
		availabilityCache.clear();
		
		return new Data(dataTable);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception 
	{
		// Delegates with no sort or filter manager; the full overload does not use either one.
		return getData(clientInformation, entityData, null, null);
	}
	
	/**
	 * Builds a named, typed parameter holding one value; getData uses it to bind the promotion id
	 * to the ScheduleQuery placeholder.
	 */
	protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
	{
		DbParameterSingleValue parameter = new DbParameterSingleValue();
		parameter.setName(name);
		parameter.setType(type);
		parameter.addValue(value);
		
		return parameter;
	}
	
	/**
	 * Resolves each column position by name once per instance; a null collection leaves the flag
	 * unset, so a later call tries again.
	 */
	private void createIndexes(DataRowCollection dataRowCollection)
	{
		if (_isIndexesCreated == false && dataRowCollection != null)
		{
			_surveyDefinitionIdColumnIndex = dataRowCollection.getColumnIndex("SurveyDefinitionId");
			_nameIdColumnIndex = dataRowCollection.getColumnIndex("Name");
			_executionPlaceIdColumnIndex = dataRowCollection.getColumnIndex("ExecutionPlaceId");
			_actionDefinitionAvailabilityIdColumnIndex = dataRowCollection.getColumnIndex("ActionDefinitionAvailabilityId");
			_isUserSurveyColumnIndex = dataRowCollection.getColumnIndex("IsUserSurvey");
			_availabilityRuleSetIdColumnIndex = dataRowCollection.getColumnIndex("AvailabilityRuleSetId");
			_surveyAvailabilityModeIdColumnIndex = dataRowCollection.getColumnIndex("SurveyAvailabilityModeId");
			_availabilityRuleSetIdLinkedColumnIndex = dataRowCollection.getColumnIndex("AvailabilityRuleSetIdLinked");
			_additionalContextEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("AdditionalContextEntityElementId");
			_startShiftIndex = dataRowCollection.getColumnIndex("StartShift");
			_durationDaysIndex = dataRowCollection.getColumnIndex("DurationDays");
			
			_isIndexesCreated = true;
		}
	}
	
	/**
	 * Reads one row into a list ordered like the output columns, followed by start shift and
	 * duration days; the typed getters may throw NumberFormatException on values that do not
	 * convert.
	 */
	private List<Object> createValue(DataRow item) throws NumberFormatException
	{
		List<Object> values = new ArrayList<Object>();
		
		Integer surveyDefinitionId = item.getValueAsInt(_surveyDefinitionIdColumnIndex);
		String name = item.getValueAsString(_nameIdColumnIndex);
		Integer executionPlaceId = item.getValueAsInt(_executionPlaceIdColumnIndex);
		Integer actionDefinitionAvailabilityId = item.getValueAsInt(_actionDefinitionAvailabilityIdColumnIndex);
		Boolean isUserSurvey = item.getValueAsBoolean(_isUserSurveyColumnIndex);
		Integer availabilityRuleSetId = item.getValueAsInt(_availabilityRuleSetIdColumnIndex);
		Integer surveyAvailabilityModeId = item.getValueAsInt(_surveyAvailabilityModeIdColumnIndex);
		Integer availabilityRuleSetIdLinked = item.getValueAsInt(_availabilityRuleSetIdLinkedColumnIndex);
		Integer additionalContextEntityElementId = item.getValueAsInt(_additionalContextEntityElementIdColumnIndex);
		Integer startShift = item.getValueAsInt(_startShiftIndex);
		Integer durationDays = item.getValueAsInt(_durationDaysIndex);

		values.add(surveyDefinitionId);
		values.add(name);
		values.add(executionPlaceId);
		values.add(actionDefinitionAvailabilityId);
		values.add(isUserSurvey);
		values.add(availabilityRuleSetId);
		values.add(surveyAvailabilityModeId);
		values.add(availabilityRuleSetIdLinked);
		values.add(additionalContextEntityElementId);
		// Inserting at this index is the same as appending only because exactly nine values come
		// before it; adding or removing a value above would shift these positions or throw.
		values.add(StartShiftValuesIndex, startShift);
		values.add(DurationDaysValuesIndex, durationDays);
		
		return values;
	}
	
	/**
	 * Fetches the query registered for this repository, rewrites collection parameters into its
	 * template from _entityData, binds the single-value business parameters, and runs it into a
	 * DataTable.
	 */
	private IData getDataFromDbRepository() throws Exception
    {
		RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
		
		RepositoryQuery repositoryQuery = repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(Repository.SurveySelectRepository.getValue());
		// A missing registration is reported as a LibraryException with a translated message.
		if (repositoryQuery == null) 
		{
			throw new LibraryException(Dictionary.getInstance().translate("2208f2b5-fb5a-4ad4-a76a-3256750c2146", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
		}
		
		DbExecuteSingleQuery dbExecuteSingleQuery = repositoryQuery.asSingleQuery();
		String queryStr = dbExecuteSingleQuery.getQueryTemplate();
		
		// Collection parameters change the SQL text itself, so the template is rewritten before
		// the single-value parameters are added.
		queryStr = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, _entityData, queryStr);
		
		dbExecuteSingleQuery.setQueryTemplate(queryStr);
		
		List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(repositoryQuery, _entityData);
		dbExecuteSingleQuery.addParameterListWithValue(businessParameters);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = dbManager.getDbConnector();
		
		DataTable dataTable = dbConnector.executeDataTable(dbExecuteSingleQuery);
		Data data = new Data(dataTable);
		
		return data;
    }
}
